/*
 * Shows the call records for one phone number in a list. start puts the number into the intent.
 * onCreate then asks CallRepository for that number's records, using the current CallManager
 * config, and fills the adapter on the UI thread; on failure it only shows a toast. Each row shows
 * the start time and the customer name, or getHiddenPhone's form of the mobile when the name is
 * empty.
 */
package cn.zenrorel.lib.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenrorel.lib.call.api.CallRepository;
import cn.zenrorel.lib.call.api.Callback;
import cn.zenrorel.lib.call.bean.CallRecord;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 客户的通话记录
 */
public class CallRecordsActivity extends Activity {

    private static final String KEY_PHONE = "phone";

    private final CallRecordAdapter mAdapter = new CallRecordAdapter();
    private TextView tvEmpty;

    /**
     * startActivity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, because
     * there is no task to join.
     */
    static void start(Context context, String phone) {
        Intent intent = new Intent(context, CallRecordsActivity.class);
        intent.putExtra(KEY_PHONE, phone);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_activity_call_records);
        tvEmpty = findViewById(R.id.tvEmpty);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        String phone = getIntent().getStringExtra(KEY_PHONE);
        // Both branches post their view work through runOnUiThread, which also runs it at once if
        // the callback is already on the main thread.
        CallRepository.get().getCallRecords(CallManager.get().getCallConfig(), phone, new Callback<List<CallRecord>>() {
            @Override
            public void onSuccess(List<CallRecord> records) {
                runOnUiThread(() -> {
                    // setNewInstance replaces the list with the received one, and the empty label
                    // shows only when that list has no entries.
                    mAdapter.setNewInstance(records);
                    tvEmpty.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                });
            }

            @Override
            public void onFailure(String msg) {
                runOnUiThread(() -> CallUtils.toast("获取通话记录失败"));
            }
        });
    }

    private static class CallRecordAdapter extends BaseQuickAdapter<CallRecord, BaseViewHolder> {

        CallRecordAdapter() {
            super(R.layout.call_item_call_record);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, CallRecord record) {
            // Uses the name when it is present, and otherwise CallUtils.getHiddenPhone of the
            // customer's mobile.
            String customer = TextUtils.isEmpty(record.customerName)
                    ? CallUtils.getHiddenPhone(record.customerMobile) : record.customerName;
            holder.setText(R.id.tvTime, record.startTime)
                    .setText(R.id.tvName, customer);
        }
    }
}

/*
 * Shows a customer's details and lets the user choose which of the customer's phone numbers to
 * dial, then passes the customer with that number to CallManager.callOut. start() sends the
 * Customer as a Serializable intent extra. onCreate reads it back, sets up the cancel and confirm
 * buttons, and then fills one of two layouts. With more than one phone it shows a horizontal info
 * block plus a selectable list; otherwise it shows a vertical block with the single masked number.
 * The selection in mSelected is shared by the list adapter, which highlights the matching row, and
 * by confirm, which writes it into the customer before calling out.
 */
package cn.zenrorel.lib.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 用于显示客户信息选择要拨出的号码
 */
public class CustomerConfirmActivity extends Activity {

    private static final String KEY_CUSTOMER = "customer";
    private Customer mCustomer = null;
    private String mSelected = null;

    /**
     * The Customer travels as a Serializable extra under KEY_CUSTOMER, the same key initData reads
     * it back with.
     */
    static void start(Context context, Customer customer) {
        Intent intent = new Intent(context, CustomerConfirmActivity.class);
        intent.putExtra(KEY_CUSTOMER, customer);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_activity_customer_confirm);
        // initData must run before updateCustomerInfo, because the display code reads mCustomer
        // and mSelected.
        initData();
        initView();
        updateCustomerInfo();
    }

    private void initData() {
        try {
            // If the extra is missing, mCustomer stays null and the next line throws. The catch
            // below logs that, and confirm later reports the null customer with a toast.
            mCustomer = (Customer) getIntent().getSerializableExtra(KEY_CUSTOMER);
            if (mCustomer.phones != null) {
                // The first number is preselected, so confirming without tapping a row still dials
                // a number.
                mSelected = mCustomer.phones.get(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        findViewById(R.id.tvCancel).setOnClickListener(this::cancel);
        findViewById(R.id.tvConfirm).setOnClickListener(this::confirm);
    }

    private void updateCustomerInfo() {
        // With no customer or no phone list, neither info container is made visible here, but the
        // cancel and confirm buttons stay wired.
        if (mCustomer == null || mCustomer.phones == null) {
            return;
        }
        // For example, two phones give the horizontal block plus the list, while one phone gives
        // the vertical block showing that number masked.
        if (mCustomer.phones.size() > 1) {
            updateCustomerInfoH();
            updateCustomerPhones();
        } else {
            updateCustomerInfoV();
        }
    }

    private void updateCustomerInfoH() {
        doUpdateCustomerView(R.id.vCustomerInfoHorizontal,
                R.id.ivHAvatar, R.id.tvHName, R.id.tvHAge, R.id.tvHDesc);
    }

    private void updateCustomerInfoV() {
        doUpdateCustomerView(R.id.vCustomerInfoVertical,
                R.id.ivVAvatar, R.id.tvVName, R.id.tvVAge, R.id.tvVDesc);
        TextView tvPhone = findViewById(R.id.tvVPhone);
        tvPhone.setText("手机号：" + CallUtils.getHiddenPhone(mSelected));
    }

    /**
     * Shared by both layouts: the caller passes the container and field ids, so the same filling
     * logic serves the horizontal and vertical variants.
     */
    private void doUpdateCustomerView(int containerId, int avatarId, int nameId, int ageId, int descId) {
        findViewById(containerId).setVisibility(View.VISIBLE);
        AvatarView avatarView = findViewById(avatarId);
        CallConfig config = CallManager.get().getCallConfig();
        CallUtils.updateAvatar(this, avatarView, mCustomer, 4, config.getApiAuthToken());
        TextView tvName = findViewById(nameId);
        tvName.setText(mCustomer.name);
        TextView tvAgeVal = findViewById(ageId);
        tvAgeVal.setText(getAgeContent());
        // Visibility uses TextUtils.isEmpty, so an empty birth date hides the row even though
        // getAgeContent would still produce the label text.
        tvAgeVal.setVisibility(TextUtils.isEmpty(mCustomer.birthDate) ? View.GONE : View.VISIBLE);
        TextView tvDescVal = findViewById(descId);
        tvDescVal.setText(getDescContent());
        tvDescVal.setVisibility(TextUtils.isEmpty(mCustomer.emrNo) ? View.GONE : View.VISIBLE);
    }

    private void updateCustomerPhones() {
        findViewById(R.id.vCustomerPhones).setVisibility(View.VISIBLE);

        CustomerPhoneAdapter adapter = new CustomerPhoneAdapter(mCustomer.phones);
        // Tapping a row stores its number and rebinds every row, so the previously selected row
        // also loses its highlight.
        adapter.setOnItemClickListener((adpt, view, position) -> {
            mSelected = adapter.getItem(position);
            adapter.notifyDataSetChanged();
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the label followed, when a birth date is present, by the date and the display age in
     * full-width parentheses; without a date only the label remains.
     */
    private String getAgeContent() {
        StringBuilder sb = new StringBuilder("生日：");
        if (mCustomer.birthDate != null) {
            sb.append(mCustomer.birthDate);
            sb.append("（");
            sb.append(mCustomer.getDisplayAge());
            sb.append("）");
        }
        return sb.toString();
    }

    private String getDescContent() {
        StringBuilder sb = new StringBuilder("病历号：");
        if (mCustomer.emrNo != null) {
            sb.append(mCustomer.emrNo);
        }
        return sb.toString();
    }

    private void cancel(View view) {
        finish();
    }

    private void confirm(View view) {
        if (mCustomer == null) {
            CallUtils.toast("参数错误，暂时无法拨打。请退出重试！");
            return;
        }

        // The chosen number is written into the customer object itself, which is what callOut then
        // receives.
        mCustomer.phone = mSelected;
        CallManager.get().callOut(this, mCustomer);
        finish();
    }

    private class CustomerPhoneAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public CustomerPhoneAdapter(List<String> phones) {
            super(R.layout.call_item_customer_phone, phones);
        }

        @Override
        protected void convert(BaseViewHolder helper, String phone) {
            // A row counts as selected when its number equals mSelected; only that row shows the
            // check icon and the selected background.
            boolean isSelected = mSelected.equals(phone);
            int resId = isSelected ? R.drawable.call_shape_bg_customer_phone_selected : R.drawable.call_shape_bg_customer_phone_normal;
            helper.setText(R.id.tvPhone, CallUtils.getHiddenPhone(phone))
                    .setVisible(R.id.ivSelected, isSelected)
                    .setBackgroundResource(R.id.rlContainer, resId);
        }
    }
}

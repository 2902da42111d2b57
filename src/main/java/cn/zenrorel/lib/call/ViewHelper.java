/*
 * Manages two system overlay windows for calls: a banner for an incoming call and a small
 * draggable bubble for a call in progress. The constructor registers the helper as a CallManager
 * listener. When an incoming call rings, it shows the banner, or opens CallActivity directly when
 * the app is in the foreground or overlays are not permitted. When a call ends, it removes both
 * windows. Duration and info changes only refresh the bubble's status text. Each window is
 * attached with WindowManager.addView using layout params built just before, and its view field is
 * non-null exactly while it is attached, which keeps the dismiss and update methods no-ops
 * otherwise.
 */
package cn.zenrorel.lib.call;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrorel.lib.call.client.CallClientFactory;

import com.zenrorel.pjsip.EkyCallManager;

/**
 * 于显示通话时所有UI的辅助类
 * <br>包括：呼入Activity对应悬浮窗，呼入Activity最小化为悬浮窗
 */
class ViewHelper implements CallManager.CallListener {

    private final Context mContext;
    private final WindowManager mWindowManager;
    private final CallClient mCallClient;
    private final CallManager mCallManager;
    /**
     * Fetched once when the helper is created; every handler below reads call state from this
     * instance.
     */
    private final CallInfo mCallInfo = CallInfo.current();

    /**
     * Non-null only while the banner is attached to the window manager.
     */
    private View mCallInView = null;
    private WindowManager.LayoutParams mCallInLayoutParams;

    /**
     * Non-null only while the bubble is attached; the update and dismiss methods return early when
     * it is null.
     */
    private View mCallSmallView = null;
    private WindowManager.LayoutParams mCallSmallLayoutParams;

    public ViewHelper(Context context, CallClient callClient, CallManager callManager) {
        mContext = context;
        mCallClient = callClient;
        mCallManager = callManager;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mCallManager.addCallListener(this);
    }

    @Override
    public void onCallStateChanged() {
        // Only an incoming ringing call gets the banner; an outgoing ring changes nothing here. An
        // ended call removes both windows.
        if (mCallInfo.isRing()) {
            if (!mCallInfo.callOut) {
                displayCallInView();
            }
        } else if (mCallInfo.isEnd()) {
            dismissCallInView();
            dismissCallSmallView();
        }
    }

    @Override
    public void onCallDurationChanged() {
        // Does nothing unless the bubble is currently shown.
        updateCallSmallView();
    }

    @Override
    public void onCallInfoChanged() {
        updateCallSmallView();
    }

    protected void dismissCallInViewDelay() {
    }

    /**
     * 有来电时显示
     */
    private void displayCallInView() {
        // Adding an overlay window needs the draw-over-apps permission, so without it, or when the
        // app is already visible, the full call screen is opened instead.
        if (CallUtils.isAppForeground() || !CallUtils.canDrawOverlays()) {
            jump2CallActivity();
            return;
        }
        initCallInLayoutParams();

        // Captured at display time, so accepting answers the call that was ringing when the banner
        // appeared.
        final String callId = mCallInfo.callId;
        // Inflated without a parent because the view becomes the root of its own overlay window.
        mCallInView = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.call_layout_call_in, null);
        mCallInView.findViewById(R.id.rlContainer).setOnClickListener(view -> {
            jump2CallActivity();
            dismissCallInView();
        });
        ImageView ivRefuse = mCallInView.findViewById(R.id.ivRefuse);
        ivRefuse.setOnClickListener((view) -> {
            // The flag is set on the shared CallInfo before the hang-up request is issued. The
            // hang-up path depends on the configured call type.
            mCallInfo.isReleasedByMyself = true;
            switch (CallConfig.getConfig().getCallType()) {
                case Const.CALL_TYPE_IS_MO_GU_YUN: {
                    EkyCallManager.hangUpCall(null);
                    break;
                }
                default:
                    mCallClient.dropCall(mCallInfo.callId);
                    break;
            }
        });
        // This method is reached only from the incoming-ring branch, so on display the refuse
        // button is shown dimmed to 30% and disabled.
        if (mCallInfo.isRing() && !mCallInfo.callOut) {
            ivRefuse.setAlpha(0.3f);
            ivRefuse.setEnabled(false);
        } else {
            ivRefuse.setAlpha(1.0f);
            ivRefuse.setEnabled(true);
        }
        // Accepting routes by call type: the EkyCallManager answer for one type, a new client from
        // CallClientFactory for the Tencent type, and otherwise mCallClient with the captured id.
        // In each case it then opens the call screen and removes the banner.
        mCallInView.findViewById(R.id.ivAccept).setOnClickListener((view) -> {
            switch (CallConfig.getConfig().getCallType()) {
                case Const.CALL_TYPE_IS_MO_GU_YUN: {
                    EkyCallManager.answer(null);
                    break;
                }
                case Const.CALL_TYPE_IS_TENCENT:
                    CallClientFactory.newInstance().answer(0);
                    break;
                default:
                    mCallClient.answerCall(callId);
                    break;
            }
            jump2CallActivity();
            dismissCallInView();
        });

        // Filled before addView, so the window appears already showing the caller name and avatar.
        updateCallInView();

        mWindowManager.addView(mCallInView, mCallInLayoutParams);
    }

    private void dismissCallInView() {
        if (mCallInView == null) {
            return;
        }
        // The view is removed and then cleared, so a second dismiss, for example on call end after
        // accept, returns early.
        mWindowManager.removeView(mCallInView);
        mCallInView = null;
    }

    private void updateCallInView() {
        if (mCallInView == null) {
            return;
        }
        TextView tvCaller = mCallInView.findViewById(R.id.tvCaller);
        tvCaller.setText(mCallInfo.getDisplayName());
        AvatarView vAvatar = mCallInView.findViewById(R.id.vAvatar);
        CallUtils.updateAvatar(mContext, vAvatar, mCallInfo.customer, 2);
    }

    /**
     * 通话时显示
     */
    void displayCallSmallView() {
        // The params are rebuilt on every display, so the bubble always reappears at its default
        // spot near the bottom right.
        initCallSmallLayoutParams();

        mCallSmallView = LayoutInflater.from(mContext.getApplicationContext())
                .inflate(R.layout.call_layout_call_small, null);
        RelativeLayout rlContainer = mCallSmallView.findViewById(R.id.rlContainer);
        rlContainer.setOnClickListener(view -> {
            // A tap reopens the call screen, marked as coming from the bubble, and removes the
            // bubble.
            jump2CallActivity(true);
            dismissCallSmallView();
        });
        // The touch listener returns false, so the click listener above still receives taps; drags
        // are kept from counting as clicks by the cancel rewrite in the listener.
        rlContainer.setOnTouchListener(new FloatingOnTouchListener());

        updateCallSmallView();

        mWindowManager.addView(mCallSmallView, mCallSmallLayoutParams);
    }

    protected void dismissCallSmallView() {
        if (mCallSmallView == null) {
            return;
        }
        mWindowManager.removeView(mCallSmallView);
        mCallSmallView = null;
    }

    protected void updateCallSmallView() {
        if (mCallSmallView == null) {
            return;
        }

        // The status text depends on the state: outgoing or incoming wording while ringing, the
        // formatted duration once established, error or hung-up wording after the end, and empty
        // for any other state.
        String description;
        if (mCallInfo.isRing()) {
            if (mCallInfo.callOut) {
                description = "呼叫中";
            } else {
                description = "等待接听";
            }
        } else if (mCallInfo.isEstablished()) {
            description = CallUtils.getFriendlyTime(mCallInfo.duration);
        } else if (mCallInfo.isEnd()) {
            if (mCallInfo.isCallError()) {
                description = "通话异常";
            } else {
                description = "已挂断";
            }
        } else {
            description = "";
        }

        TextView tvDuration = mCallSmallView.findViewById(R.id.tvCallDuration);
        tvDuration.setText(description);
    }

    private void jump2CallActivity() {
        jump2CallActivity(false);
    }

    private void jump2CallActivity(boolean fromSmallView) {
        CallActivity.start(mContext, fromSmallView);
    }


    private void initCallInLayoutParams() {
        mCallInLayoutParams = new WindowManager.LayoutParams();
        // From Android O onward, third-party overlays must use TYPE_APPLICATION_OVERLAY; older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mCallInLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mCallInLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mCallInLayoutParams.format = PixelFormat.RGBA_8888;
        mCallInLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // NOT_TOUCH_MODAL passes touches outside the window to whatever lies behind, and
        // NOT_FOCUSABLE keeps key input with the underlying app.
        mCallInLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // The window spans the screen width minus 16dp and is centred, which leaves 8dp on each
        // side. It sits 16dp below the top edge.
        mCallInLayoutParams.width = CallUtils.getScreenWidth(mContext)
                - CallUtils.dp2px(16);
        mCallInLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mCallInLayoutParams.y = CallUtils.dp2px(16);
    }

    private void initCallSmallLayoutParams() {
        mCallSmallLayoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mCallSmallLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mCallSmallLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mCallSmallLayoutParams.format = PixelFormat.RGBA_8888;
        mCallSmallLayoutParams.gravity = Gravity.START | Gravity.TOP;
        mCallSmallLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // The bubble is a square. For example, if dp2px(60) returns 180 on a 1080-pixel-wide
        // screen, x becomes 900, flush with the right edge, and y sits dp2px(130) above the
        // bottom.
        final int wh = CallUtils.dp2px(60);
        mCallSmallLayoutParams.width = wh;
        mCallSmallLayoutParams.height = wh;
        mCallSmallLayoutParams.x = CallUtils.getAppScreenWidth(mContext) - wh;
        mCallSmallLayoutParams.y = CallUtils.getAppScreenHeight(mContext) - CallUtils.dp2px(130);
    }

    /**
     * x and y hold the last raw position, for incremental moves; downX and downY hold the press
     * position, to tell a drag from a tap.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;
        private int downX;
        private int downY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    x = downX = (int) event.getRawX();
                    y = downY = (int) event.getRawY();
                    // On press the neutral background is applied; release replaces it with the
                    // left-edge or right-edge variant.
                    view.setBackgroundResource(R.drawable.call_shape_bg_call_small);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    // Moves by the change since the previous event rather than since the press, so
                    // the deltas add up in the layout params. For example, events at 100, 104 and
                    // 110 move the bubble by 4 and then 6.
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    mCallSmallLayoutParams.x = mCallSmallLayoutParams.x + movedX;
                    mCallSmallLayoutParams.y = mCallSmallLayoutParams.y + movedY;
                    mWindowManager.updateViewLayout(view, mCallSmallLayoutParams);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    int screenWidth = CallUtils.getAppScreenWidth(mContext);
                    int snapX;

                    // 松手后贴靠到较近的屏幕一侧
                    if (mCallSmallLayoutParams.x >= screenWidth / 2) {
                        snapX = screenWidth - CallUtils.dp2px(60);
                        view.setBackgroundResource(R.drawable.call_shape_bg_call_small_right);
                    } else {
                        snapX = 0;
                        view.setBackgroundResource(R.drawable.call_shape_bg_call_small_left);
                    }
                    mCallSmallLayoutParams.x = snapX;
                    mWindowManager.updateViewLayout(view, mCallSmallLayoutParams);
                    // A drag ends as a cancel, so it does not also count as a tap.
                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    // Total displacement from the press on either axis is compared with the system
                    // touch slop; within the slop the release stays a normal ACTION_UP.
                    if (Math.abs(event.getRawX() - downX) > slop || Math.abs(event.getRawY() - downY) > slop) {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    break;
                }
            }
            // Returning false lets the view's own touch handling run on the possibly rewritten
            // event, which is what fires or suppresses the click.
            return false;
        }
    }
}

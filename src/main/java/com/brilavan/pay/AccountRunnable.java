package com.brilavan.pay;

import com.brilavan.core.common.utils.LogUtil;

import java.util.concurrent.Future;

/**
 * Runs repeatedly from a scheduled executor whose Future is passed in through
 * setFuture. It fires the listener once the channel flag is set or after 50 runs, then cancels its
 * own schedule.
 */
public class AccountRunnable implements Runnable {

    private String TAG = "pay-mi";
    private boolean isReceiveMMCChanel;
    private final int MAX_WAIT_TIMES = 50;
    private int mCurrentTimes = 0;
    private Future mFuture;
    private LoginListener mLoginListener;


    public void setReceiveMMCChanel(boolean receiveMMCChanel) {
        isReceiveMMCChanel = receiveMMCChanel;
    }

    public void setFuture(Future future) {
        mFuture = future;
    }

    public void setLoginListener(LoginListener listener){
        mLoginListener = listener;
    }

    public interface LoginListener {
        void onResult();
    }

    @Override
    public void run() {
        mCurrentTimes ++;
        LogUtil.d(TAG, "run mCurrentTimes = " + mCurrentTimes + " isReceiveMMCChanel = " + isReceiveMMCChanel);
        // If the Future was never set, the task keeps running and calls onResult again on every
        // later run.
        if(isReceiveMMCChanel ||  mCurrentTimes >= MAX_WAIT_TIMES){
            dispatcherResultAndCancel();
        }
    }


    private void dispatcherResultAndCancel(){
        LogUtil.d(TAG, "dispatcherResultAndCancel mi =" + mLoginListener);
        if(mLoginListener != null){
            mLoginListener.onResult();
        }

        if(mFuture != null){
            mFuture.cancel(true);
        }
    }
}

/*
 * Callback contract that hands a timer interval, as a long, to its implementer.
 */
package yzy.cc.main.callback;

public interface StepTimerCallBack {
    /**
     * 定时器间隔时间
     */
    public void stepTime(long time);
}

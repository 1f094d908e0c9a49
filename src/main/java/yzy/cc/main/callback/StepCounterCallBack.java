package yzy.cc.main.callback;

import yzy.cc.bean.StepEntity;

/**
 * Receives step counting updates, each carried as a StepEntity.
 */
public interface StepCounterCallBack {
    /**
     * 计步回调
     * @param entity entity
     */
    public void stepCounter(StepEntity entity);
}

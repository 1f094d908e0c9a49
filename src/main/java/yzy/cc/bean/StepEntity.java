/*
 * Pairs a step count with a duration in milliseconds; the int constructor argument widens to long.
 */
package yzy.cc.bean;

public class StepEntity {

    public int stepCount; // 总步数
    public long duration; // 总时间（毫秒）

    public StepEntity() {

    }

    public StepEntity(int stepCount, int duration) {
        this.stepCount = stepCount;
        this.duration = duration;
    }
}

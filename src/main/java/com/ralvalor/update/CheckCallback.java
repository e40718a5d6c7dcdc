package com.ralvalor.update;

import android.support.annotation.NonNull;

import com.ralvalor.update.bean.CheckResult;

/**
 * ClassName : CheckCallback
 * Description : 升级检测回调接口，用于通知UI层检测升级各个阶段的回调结果
 * <pre>
 * onChecking() 检测升级的回调方法，将会在调用CheckTask后到执行检测升级的doInBackground方法完成前一种处理完异常的情况下，一定会被回调
 * onCheckResult(CheckResult checkResult)      升级检测的结果回调方法，结果封装在CheckResult中，就算检测过程中出现了错误也会被回调，需要判断CheckResult是否返回正常
 * </pre>
 */
public interface CheckCallback {

    /**
     * @Description 检测升级的回调方法，将会在调用CheckTask后到执行检测升级的doInBackground方法完成前一种处理完异常的情况下，一定会被回调
     */
    void onChecking();

    /**
     * @Description 升级检测的结果回调方法，结果封装在CheckResult中，就算检测过程中出现了错误也会被回调，需要判断CheckResult是否返回正常
     * @param : checkResult 升级检测结果，需要自行判断升级检测结果是否返回正常
     */
    void onCheckResult(@NonNull CheckResult checkResult);
}

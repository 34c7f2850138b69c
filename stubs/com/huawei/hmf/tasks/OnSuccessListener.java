// Stand-in for HMS Core's task listener (com.huawei.hmf.tasks.OnSuccessListener), which is not served here. A Java
// interface, as in HMS, so callers may take the result as nullable or not.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

// Stand-in for HMS Core's task listener (com.huawei.hmf.tasks.OnFailureListener), which is not served here. A Java
// interface, as in HMS, so callers may take the exception as nullable or not.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

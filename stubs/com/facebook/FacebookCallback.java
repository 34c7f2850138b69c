// Stand-in for the Facebook SDK (not served here): the callback of a login, share or game request. Written in Java,
// as the SDK's own was, so that callers may declare the result and the error nullable or not.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

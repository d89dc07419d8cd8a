// Stand-in for the takephoto library (org.devio.takephoto, not served here).
package org.devio.takephoto.model;

import java.lang.reflect.Method;

/**
 * A call on the TakePhoto proxy held back until its permissions are granted.
 */
public class InvokeParam {
    private final Object proxy;
    private final Method method;
    private final Object[] args;

    public InvokeParam(Object proxy, Method method, Object[] args) {
        this.proxy = proxy;
        this.method = method;
        this.args = args;
    }

    public Object getProxy() {
        return proxy;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }
}

/*
 * Stand-in for the phone's EGL (part of the device stand-in; see device/Phone.java). The real class
 * reaches the GPU driver through native code that does not exist on the JVM. This one answers as a
 * device with one OpenGL ES 2.0 configuration would: a config is found, a context is current, and
 * every other query answers "nothing".
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    /**
     * Unlike Android's EGL, which asks the GPU driver, this proxy always reports one config and
     * success; every other call returns false, 0 or null.
     */
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglChooseConfig":
                        int[] count = (int[]) args[4];
                        if (count != null) count[0] = 1;
                        return true;
                    case "eglInitialize":
                    case "eglTerminate":
                    case "eglMakeCurrent":
                    case "eglSwapBuffers":
                        return true;
                    case "eglGetCurrentContext":
                        return new EGLContextImpl(1);
                    case "eglGetError":
                        return EGL10.EGL_SUCCESS;
                    default:
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) return false;
                        if (type == int.class) return 0;
                        return null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}

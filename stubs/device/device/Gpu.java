/*
 * Stand-in for the phone's GPU (part of the device stand-in; see Phone.java). libGDX draws through
 * GL20; here every call is accepted and nothing is drawn. Shaders compile and link, objects get
 * fresh ids, and queries answer as a small OpenGL ES 2.0 device would.
 */
package device;

import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.opengles.GL10;

final class Gpu {
    private static final String VERSION = "OpenGL ES 2.0";
    private static final AtomicInteger ids = new AtomicInteger(1);

    private Gpu() {
    }

    /** The GL20 that libGDX is given before the surface exists, so it never reaches native GL. */
    static GL20 gl20() {
        return (GL20) Proxy.newProxyInstance(Gpu.class.getClassLoader(), new Class<?>[] {GL20.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    switch (name) {
                        case "glGetShaderiv":
                            ((IntBuffer) args[2]).put(0, (Integer) args[1] == GL20.GL_COMPILE_STATUS ? 1 : 0);
                            return null;
                        case "glGetProgramiv":
                            ((IntBuffer) args[2]).put(0, (Integer) args[1] == GL20.GL_LINK_STATUS ? 1 : 0);
                            return null;
                        case "glGetIntegerv":
                            ((IntBuffer) args[1]).put(0, 4096);
                            return null;
                        case "glGetString":
                            return VERSION;
                        case "glGetShaderInfoLog":
                        case "glGetProgramInfoLog":
                            return "";
                        case "glCheckFramebufferStatus":
                            return GL20.GL_FRAMEBUFFER_COMPLETE;
                        default:
                            // Any uniform or attribute name gets a fresh location here, even one
                            // the shader lacks, where GL gives -1.
                            if (name.startsWith("glGen") || name.startsWith("glCreate") || name.endsWith("Location")) {
                                if (method.getReturnType() == int.class) return ids.getAndIncrement();
                                if (args != null && args.length > 0 && args[args.length - 1] instanceof IntBuffer) {
                                    IntBuffer buffer = (IntBuffer) args[args.length - 1];
                                    for (int i = buffer.position(); i < buffer.limit(); i++) buffer.put(i, ids.getAndIncrement());
                                }
                            }
                            return defaultValue(method.getReturnType());
                    }
                });
    }

    /** The GL10 that the renderer callbacks receive. */
    static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(Gpu.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? VERSION : defaultValue(method.getReturnType()));
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        return null;
    }
}

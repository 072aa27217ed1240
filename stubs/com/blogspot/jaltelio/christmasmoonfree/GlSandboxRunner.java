// Stand-in for the device's EGL and GL: the Robolectric runner that lets EGL load (see the class comment).
package com.blogspot.jaltelio.christmasmoonfree;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Stand-in for the device's EGL and GL, part one: the Robolectric runner that lets the sandbox load
 * javax.microedition.khronos, so that EGLContext.getEGL() reaches StandInEgl. Every Robolectric
 * class of this project runs with it, so that the sandboxes it caches are all alike.
 */
public class GlSandboxRunner extends RobolectricTestRunner {

    public GlSandboxRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[]{StandInEgl.class, StandInEgl.Uploads.class};
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("javax.microedition.khronos.").addInstrumentedPackage("com.google.android.gles_jni.");
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.khronos.") || super.shouldAcquire(name);
            }
        };
    }
}

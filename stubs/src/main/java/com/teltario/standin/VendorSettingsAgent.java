package com.teltario.standin;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Stand-in for the vendor's build of Android, as far as the app reads it: that build declares
 * Settings.System.ASUS_EASY_LAUNCHER, the name of its easy-mode setting, which this host's Android
 * (android-all) lacks. This Java agent (surefire's argLine names it) adds the constant to
 * Settings.System as the class is loaded; the host sets the setting itself.
 */
public final class VendorSettingsAgent {

    private VendorSettingsAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (!"android/provider/Settings$System".equals(className)) {
                    return null;
                }
                ClassReader reader = new ClassReader(bytes);
                ClassWriter writer = new ClassWriter(reader, 0);
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public void visitEnd() {
                        visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
                                "ASUS_EASY_LAUNCHER", "Ljava/lang/String;", null, "asus_easy_launcher").visitEnd();
                        super.visitEnd();
                    }
                }, 0);
                return writer.toByteArray();
            }
        });
    }
}

// Stand-in for Mixin's class weaving, written for this project. Nothing is woven: the game
// stand-ins call head() at the top of each method that mods may inject into, and it runs the
// mods' @Inject(at = @At("HEAD")) handlers.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinHooks {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";

    /** Target class to target method name to handlers; set once by register. */
    private static volatile Map<Class<?>, Map<String, List<Handler>>> handlers = Map.of();

    private MixinHooks() {
    }

    /**
     * Runs, in registration order, every HEAD handler for {@code method} whose target is the class
     * of {@code self} or one of its superclasses. {@code args} are the target method's arguments.
     * A handler's exception goes to the caller, as it would from a woven method.
     */
    public static void head(Object self, String method, Object... args) {
        Map<Class<?>, Map<String, List<Handler>>> all = handlers;
        if (all.isEmpty()) {
            return;
        }
        for (Class<?> type = self.getClass(); type != null; type = type.getSuperclass()) {
            Map<String, List<Handler>> byMethod = all.get(type);
            if (byMethod != null) {
                for (Handler handler : byMethod.getOrDefault(method, List.of())) {
                    handler.run(method, args);
                }
            }
        }
    }

    /** Reads every mod's mixin configs; a missing config, class or target method is an error. */
    static void register(Collection<LoadedMod> mods) throws IOException {
        Map<Class<?>, Map<String, List<Handler>>> found = new HashMap<>();
        for (LoadedMod mod : mods) {
            for (String config : mod.mixinConfigs) {
                JsonObject json;
                try (InputStream in = open(mod, config)) {
                    json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                String pkg = json.get("package").getAsString();
                // This is a client, so both the common and the client lists apply.
                for (String list : new String[] {"mixins", "client"}) {
                    JsonArray names = json.getAsJsonArray(list);
                    if (names != null) {
                        for (JsonElement name : names) {
                            addMixin(pkg + "." + name.getAsString(), mod, found);
                        }
                    }
                }
            }
        }
        handlers = found;
    }

    /** The config from the mod's own roots first, so two mods may use the same file name. */
    private static InputStream open(LoadedMod mod, String config) throws IOException {
        for (Path root : mod.getRootPaths()) {
            Path file = root.resolve(config);
            if (Files.isRegularFile(file)) {
                return Files.newInputStream(file);
            }
        }
        InputStream in = mod.classLoader.getResourceAsStream(config);
        if (in == null) {
            throw new IOException("Mod " + mod.getId() + " names missing mixin config " + config);
        }
        return in;
    }

    private static void addMixin(String className, LoadedMod mod, Map<Class<?>, Map<String, List<Handler>>> found)
            throws IOException {
        ClassLoader loader = mod.classLoader;
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new IOException("Mod " + mod.getId() + " names missing mixin class " + className);
            }
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        try {
            List<Class<?>> targets = new ArrayList<>();
            AnnotationNode mixin = annotation(node.visibleAnnotations, node.invisibleAnnotations, MIXIN);
            for (Object target : values(mixin, "value")) {
                targets.add(Class.forName(((Type) target).getClassName(), false, loader));
            }

            Class<?> mixinClass = Class.forName(className, false, loader);
            Object instance = null;
            for (MethodNode method : node.methods) {
                AnnotationNode inject = annotation(method.visibleAnnotations, method.invisibleAnnotations, INJECT);
                if (inject == null) {
                    continue;
                }
                for (Object at : values(inject, "at")) {
                    Object point = values((AnnotationNode) at, "value").get(0);
                    if (!"HEAD".equals(point)) {
                        throw new IllegalStateException(className + "." + method.name + " injects at " + point
                                + "; only HEAD is supported");
                    }
                }
                Method handler = handlerMethod(mixinClass, method);
                // Every handler of this mixin runs on one object of a generated subclass, not on
                // the target. A handler's this, and any field it treats as the target's, therefore
                // belong to that object. Mixin instead merges the handler into the target class,
                // so there this is the target instance.
                if (instance == null) {
                    instance = newInstance(mixinClass, node.name);
                }
                // Everything after the name is dropped, so a selector with a descriptor still
                // matches every overload of that name. Mixin uses the descriptor to pick one
                // method when a descriptor is given.
                for (Object selector : values(inject, "method")) {
                    // "onButton" and "onButton(JL...;I)V" both name onButton.
                    String name = ((String) selector).split("\\(", 2)[0];
                    for (Class<?> target : targets) {
                        if (!declares(target, name)) {
                            throw new IllegalStateException(className + " injects into " + target.getName() + "."
                                    + name + ", which does not exist");
                        }
                        found.computeIfAbsent(target, t -> new HashMap<>())
                                .computeIfAbsent(name, n -> new ArrayList<>())
                                .add(new Handler(instance, handler));
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("Cannot apply mixin " + className + " of mod " + mod.getId() + ": " + e, e);
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> list : List.of(visible == null ? List.<AnnotationNode>of() : visible,
                invisible == null ? List.<AnnotationNode>of() : invisible)) {
            for (AnnotationNode annotation : list) {
                if (annotation.desc.equals(desc)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /** An annotation member as a list; ASM stores array members as lists and single ones bare. */
    private static List<?> values(AnnotationNode annotation, String name) {
        if (annotation != null && annotation.values != null) {
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals(name)) {
                    Object value = annotation.values.get(i + 1);
                    return value instanceof List<?> list ? list : List.of(value);
                }
            }
        }
        return List.of();
    }

    private static Method handlerMethod(Class<?> mixinClass, MethodNode node) throws NoSuchMethodException {
        for (Method method : mixinClass.getDeclaredMethods()) {
            if (method.getName().equals(node.name) && Type.getMethodDescriptor(method).equals(node.desc)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(mixinClass.getName() + "." + node.name + node.desc);
    }

    private static boolean declares(Class<?> target, String name) {
        for (Class<?> type = target; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A mixin class is abstract and often package-private, so its handlers run on a tiny concrete
     * subclass defined in the mixin's own package: public, with a no-arg constructor calling super.
     */
    private static Object newInstance(Class<?> mixinClass, String internalName) throws ReflectiveOperationException {
        String name = internalName + "$$Instance";
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER | Opcodes.ACC_SYNTHETIC,
                name, null, internalName, null);
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, internalName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        writer.visitEnd();
        Class<?> subclass = MethodHandles.privateLookupIn(mixinClass, MethodHandles.lookup()).defineClass(writer.toByteArray());
        return subclass.getConstructor().newInstance();
    }

    /** A handler takes the target's arguments then a CallbackInfo. */
    private record Handler(Object instance, Method method) {
        void run(String target, Object[] args) {
            // The CallbackInfo is always built with cancellable false, whatever the @Inject says,
            // and nothing checks it after the call. In Mixin, a cancellable HEAD injection can
            // make the target method return early.
            Object[] call = new Object[args.length + 1];
            System.arraycopy(args, 0, call, 0, args.length);
            call[args.length] = new CallbackInfo(target, false);
            try {
                method.invoke(instance, call);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (e.getCause() instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

// Stand-in for the host (NeoForgeSPI), not its code: what the annotation scan found in one mod file.
package net.neoforged.neoforgespi.language;

import org.objectweb.asm.Type;

import java.lang.annotation.ElementType;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ModFileScanData {
    private final Set<AnnotationData> annotations = new LinkedHashSet<>();
    private final Set<ClassData> classes = new LinkedHashSet<>();

    public Set<ClassData> getClasses() {
        return classes;
    }

    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }

    public record ClassData(Type clazz, Type parent, Set<Type> interfaces) {
    }

    public record AnnotationData(Type annotationType, ElementType targetType, Type clazz, String memberName,
            Map<String, Object> annotationData) {
    }
}

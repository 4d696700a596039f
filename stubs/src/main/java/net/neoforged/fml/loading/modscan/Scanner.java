// Stand-in for the host (NeoForge FML), not its code: scans one mod file's classes for their supertypes
// and class annotations (the shape NeoForgeScanPatch matches: scan() hands this.fileToScan.scanFile a
// visitor that fills local 1).
package net.neoforged.fml.loading.modscan;

import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.neoforgespi.language.ModFileScanData;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.ElementType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Scanner {
    private final ModFile fileToScan;

    public Scanner(final ModFile fileToScan) {
        this.fileToScan = fileToScan;
    }

    public ModFileScanData scan() {
        ModFileScanData result = new ModFileScanData();
        fileToScan.scanFile(p -> fileVisitor(p, result));
        return result;
    }

    private void fileVisitor(final Path path, final ModFileScanData result) {
        ClassNode node = new ClassNode();
        try {
            new ClassReader(Files.readAllBytes(path)).accept(node, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Type clazz = Type.getObjectType(node.name);
        Set<Type> interfaces = new LinkedHashSet<>();
        node.interfaces.forEach(name -> interfaces.add(Type.getObjectType(name)));
        result.getClasses().add(new ModFileScanData.ClassData(clazz,
                node.superName == null ? null : Type.getObjectType(node.superName), interfaces));
        // Only the class's own runtime-visible annotations are recorded in this stub, unlike FML's
        // scanner, which also records annotations on fields and methods.
        if (node.visibleAnnotations == null) return;
        for (AnnotationNode annotation : node.visibleAnnotations) {
            result.getAnnotations().add(new ModFileScanData.AnnotationData(Type.getType(annotation.desc),
                    ElementType.TYPE, clazz, clazz.getClassName(), values(annotation.values)));
        }
    }

    private static Map<String, Object> values(List<Object> pairs) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; pairs != null && i + 1 < pairs.size(); i += 2) values.put((String) pairs.get(i), value(pairs.get(i + 1)));
        return values;
    }

    private static Object value(Object value) {
        if (value instanceof String[] constant) return new ModAnnotation.EnumHolder(constant[0], constant[1]);
        if (value instanceof AnnotationNode nested) return values(nested.values);
        if (value instanceof List<?> list) {
            List<Object> items = new ArrayList<>();
            list.forEach(item -> items.add(value(item)));
            return items;
        }
        return value;
    }
}

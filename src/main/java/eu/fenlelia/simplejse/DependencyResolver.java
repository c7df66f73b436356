package eu.fenlelia.simplejse;

import eu.fenlelia.simplejse.init.InitializationPriority;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

/**
 * The annotation processor of the dependency resolution pass: checks the top-level types against
 * the index, then reports for each the other scripts it refers to anywhere in its source, and its
 * {@link InitializationPriority}.
 */
public class DependencyResolver extends AbstractProcessor {
    private final JavaClassScriptCache _cache;

    public DependencyResolver(final JavaClassScriptCache cache) {
        this._cache = cache;
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return Set.of("*");
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(final Set<? extends TypeElement> annotations,
            final RoundEnvironment roundEnv) {
        final Map<String, TypeElement> topLevelTypes = new HashMap<>();
        for (final TypeElement type : ElementFilter.typesIn(roundEnv.getRootElements())) {
            // Interned, as the cache's index compares names by identity.
            topLevelTypes.put(type.getQualifiedName().toString().intern(), type);
        }

        // Later rounds have no root elements, as this pass generates no sources.
        if (topLevelTypes.isEmpty()) {
            return false;
        }

        this._cache.preverify(topLevelTypes.keySet());
        Trees trees;
        try {
            trees = Trees.instance(this.processingEnv);
        } catch (final IllegalArgumentException e) {
            // Not javac (ECJ): every script of the pass is taken to depend on all others.
            trees = null;
        }

        for (final Map.Entry<String, TypeElement> e : topLevelTypes.entrySet()) {
            final String className = e.getKey();
            final Set<String> dependencies = trees == null ? new HashSet<>(topLevelTypes.keySet())
                    : this.findReferencedTypes(trees, e.getValue(), topLevelTypes.keySet());
            dependencies.remove(className);
            this._cache.reportDependencies(className, dependencies.toArray(new String[0]));

            final InitializationPriority priority = e.getValue().getAnnotation(
                    InitializationPriority.class);
            if (priority != null) {
                this._cache.reportInitializationPriority(className, priority.value());
            }
        }

        return false;
    }

    /**
     * Resolves every name in the compilation unit, method bodies, initialisers and imports
     * included, and keeps the top-level types among the scripts.
     */
    private Set<String> findReferencedTypes(final Trees trees, final TypeElement type,
            final Set<String> scripts) {
        final Set<String> referenced = new HashSet<>();
        new TreePathScanner<Void, Void>() {
            @Override
            public Void visitIdentifier(final IdentifierTree node, final Void p) {
                this.collect();
                return super.visitIdentifier(node, p);
            }

            @Override
            public Void visitMemberSelect(final MemberSelectTree node, final Void p) {
                this.collect();
                return super.visitMemberSelect(node, p);
            }

            private void collect() {
                Element element = trees.getElement(this.getCurrentPath());
                while (element != null && element.getEnclosingElement() != null
                        && element.getEnclosingElement().getKind() != ElementKind.PACKAGE) {
                    element = element.getEnclosingElement();
                }

                if (element instanceof TypeElement) {
                    final String name = ((TypeElement) element).getQualifiedName().toString().intern();
                    if (scripts.contains(name)) {
                        referenced.add(name);
                    }
                }
            }
        }.scan(trees.getPath(type).getCompilationUnit(), null);
        return referenced;
    }
}

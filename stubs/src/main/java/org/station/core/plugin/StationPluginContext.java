// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.security.ActionAccessControl;

/**
 * Builds the plugin / module / action tree from the StationPlugin beans and the
 * ActionAccessControl actions of the controllers.
 */
@Component
@RequiredArgsConstructor
public class StationPluginContext {
    private final List<StationPlugin> stationPlugins;
    private final ApplicationContext applicationContext;
    private volatile Map<String, Map<String, String>> actionsByModule;

    /**
     * The whole tree of the modules whose type is in the bitmask types.
     */
    public List<TreeNode> buildPlugins(int types) {
        return build(types, null, null, null);
    }

    /**
     * The tree of the modules whose type is in types, limited to the granted plugins, modules and
     * actions.
     */
    public List<TreeNode> buildPlugins(int types, List<String> plugins, List<String> modules, List<String> actions) {
        return build(types, plugins, modules, actions);
    }

    private static boolean granted(Collection<String> granted, String id) {
        return granted == null || granted.contains(id);
    }

    private List<TreeNode> build(int types, List<String> plugins, List<String> modules, List<String> actions) {
        Map<String, Map<String, String>> moduleActions = actionsByModule();
        List<TreeNode> tree = new ArrayList<>();
        stationPlugins.stream()
                .sorted(Comparator.comparingInt(p -> p.plugin().getDisplayOrder()))
                .forEach(sp -> {
                    Plugin plugin = sp.plugin();
                    if (!granted(plugins, plugin.getId())) {
                        return;
                    }
                    TreeNode pluginNode = new TreeNode(plugin.getId(), plugin.getName(), "plugin", plugin.getIcon(), plugin.getUrl());
                    for (Module.Builder builder : sp.modules()) {
                        Module module = builder.build();
                        if ((module.getType().getIndex() & types) == 0 || !granted(modules, module.getId())) {
                            continue;
                        }
                        TreeNode moduleNode = new TreeNode(module.getId(), module.getName(), "module", module.getIcon(), null);
                        moduleActions.getOrDefault(module.getId(), Map.of()).forEach((id, name) -> {
                            if (granted(actions, id)) {
                                moduleNode.getChildren().add(new TreeNode(id, name, "action", null, null));
                            }
                        });
                        pluginNode.getChildren().add(moduleNode);
                    }
                    if (!pluginNode.getChildren().isEmpty()) {
                        tree.add(pluginNode);
                    }
                });
        return tree;
    }

    /**
     * module id -> (action id -> action name), read once from the controllers' methods.
     */
    private Map<String, Map<String, String>> actionsByModule() {
        if (actionsByModule == null) {
            Map<String, Map<String, String>> found = new LinkedHashMap<>();
            for (Object controller : applicationContext.getBeansWithAnnotation(RestController.class).values()) {
                for (Method method : ClassUtils.getUserClass(controller).getMethods()) {
                    ActionAccessControl acc = AnnotatedElementUtils.findMergedAnnotation(method, ActionAccessControl.class);
                    if (acc != null) {
                        found.computeIfAbsent(acc.module(), k -> new LinkedHashMap<>()).putIfAbsent(acc.value(), acc.name());
                    }
                }
            }
            actionsByModule = found;
        }
        return actionsByModule;
    }
}

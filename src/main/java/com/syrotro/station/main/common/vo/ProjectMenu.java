/*
 * Turns a flat list of project resources into a nested menu tree. build groups the resources by
 * parentId, and buildMenus walks that map from parent 0 downward. Each resource becomes a
 * ProjectMenu through from. Siblings are ordered by position, highest first, and setPosition
 * forces that value to a non-negative number.
 */
package com.syrotro.station.main.common.vo;

import com.syrotro.station.main.common.model.SysProjectResource;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProjectMenu {

    private String id;

    private String icon;

    private String title;

    private String path;

    private Integer menuType;

    private Integer position;

    //子菜单
    private List<ProjectMenu> children;

    /**
     * Copies code into id, name into title and category into menuType; position passes through
     * setPosition, so null or negative input becomes 0.
     */
    public static ProjectMenu from(final SysProjectResource menu) {
        return new ProjectMenu()
            .setId(menu.getCode())
            .setPosition(menu.getPosition())
            .setIcon(menu.getIcon())
            .setPath(menu.getPath())
            .setTitle(menu.getName())
            .setMenuType(menu.getCategory());
    }

    /**
     * Null or empty input yields an empty, unmodifiable list.
     */
    public static List<ProjectMenu> build(final List<SysProjectResource> menus) {
        if (menus == null || menus.isEmpty()) {
            return List.of();
        }

        // Every resource must have a non-null parentId, because groupingBy throws on a null key.
        Map<Integer, List<SysProjectResource>> menuMap = menus.stream()
            .collect(Collectors.groupingBy(SysProjectResource::getParentId, Collectors.toList()));

        // Only resources whose parent chain reaches 0 are placed in the tree; the other groups are
        // never visited.
        return buildMenus(0, menuMap);
    }

    private static List<ProjectMenu> buildMenus(final Integer parentId,
                                                final Map<Integer, List<SysProjectResource>> menuMap) {
        // Removing the group instead of reading it means each parent's children are built once, so
        // a parent-ID cycle cannot recurse forever.
        List<SysProjectResource> ps = menuMap.remove(parentId);
        if (ps == null) {
            return List.of();
        }

        // Siblings are sorted by position in descending order, so positions 3, 0 and 5 come out as
        // 5, 3, 0. The list returned by toList is unmodifiable.
        return ps.stream()
            .map(o -> {
                Integer id = o.getId();
                boolean hasChild = !menuMap.isEmpty() && menuMap.containsKey(id);
                List<ProjectMenu> children = hasChild
                    ? buildMenus(id, menuMap) : List.of();
                return ProjectMenu.from(o).setChildren(children);
            })
            .sorted(Comparator.comparing(ProjectMenu::getPosition).reversed())
            .toList();
    }

    public String getId() {
        return id;
    }

    public ProjectMenu setId(final String id) {
        this.id = id;
        return this;
    }

    public String getIcon() {
        return icon;
    }

    public ProjectMenu setIcon(final String icon) {
        this.icon = icon;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ProjectMenu setTitle(final String title) {
        this.title = title;
        return this;
    }

    public String getPath() {
        return path;
    }

    public ProjectMenu setPath(String path) {
        this.path = path;
        return this;
    }

    public Integer getMenuType() {
        return menuType;
    }

    public ProjectMenu setMenuType(Integer menuType) {
        this.menuType = menuType;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * Clamps the value so the comparator never meets null; for example, -2 or null is stored as 0.
     */
    public ProjectMenu setPosition(Integer position) {
        this.position = position != null && position >= 0 ? position : 0;
        return this;
    }

    public List<ProjectMenu> getChildren() {
        return children;
    }

    public ProjectMenu setChildren(List<ProjectMenu> children) {
        this.children = children;
        return this;
    }
}

// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.plugin;

import lombok.Getter;

/**
 * A module of a plugin: an admin module, a project module or a user module.
 */
@Getter
public class Module {
    private final String id;
    private final String name;
    private final ModuleType type;
    private final String icon;

    private Module(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.type = builder.type;
        this.icon = builder.icon;
    }

    public static Builder admin(String id, String name) {
        return new Builder(id, name, ModuleType.ADMIN);
    }

    public static Builder project(String id, String name) {
        return new Builder(id, name, ModuleType.PROJECT);
    }

    /**
     * Kinds of module; getIndex() is a bit, so several kinds combine into one int.
     */
    @Getter
    public enum ModuleType {
        ADMIN(1), PROJECT(2), USER(4);

        private final int index;

        ModuleType(int index) {
            this.index = index;
        }
    }

    public static class Builder {
        private final String id;
        private final String name;
        private final ModuleType type;
        private String icon;

        Builder(String id, String name, ModuleType type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        public Builder icon(String icon) {
            this.icon = icon;
            return this;
        }

        public Module build() {
            return new Module(this);
        }
    }
}

/*
 * Immutable metadata for a rule, built once per rule class; description is a template whose
 * @-placeholders are filled by buildDescription.
 */
package com.syrotro.station.elink.qa.checks;

import lombok.Getter;

@Getter
@lombok.Builder(builderClassName = "Builder")
public class CheckRule {
    private final String level;
    private final String name;
    private final String context;
    private final String category;
    private final String subcategory;
    private final String description;
}

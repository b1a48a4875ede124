/*
 * Holds one sheet of an export: its name with the characters that spreadsheet sheet names reject
 * replaced, its direction and its headers.
 */
package com.syrotro.station.research.output;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OutputSheet {

    private String name;

    private String direction;

    private List<OutputHeader> headers;

    public OutputSheet(String name, String direction, List<OutputHeader> headers) {
        this.name = rename(Objects.requireNonNull(name));
        this.direction = direction;
        this.headers = Objects.requireNonNull(headers);
    }

    public String rename(String name) {
        // Each of * ? / : [ ] becomes #, so "a/b:c" turns into "a#b#c".
        return name.replaceAll("[*?/:\\[\\]]", "#");
    }

    public boolean isHorizontal() {
        return Direction.horizontal.name().equals(direction);
    }

    /**
     * True only for a vertical sheet with exactly two headers whose first domain is an event base.
     */
    public boolean oneToManyInVertical() {
        return Direction.vertical.name().equals(direction)
                && headers.size() == 2 && headers.get(0).getDomain().typeOfEventBase();
    }
}

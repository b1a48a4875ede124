/*
 * Release of a single project event: project release data plus the event's id, name and version.
 */
package com.syrotro.station.metadata.release;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProjectEventRelease extends ProjectRelease
{
    private static final long serialVersionUID = 6939375889828253220L;

    private Integer eventId;

    private String eventName;

    private Long eventVersion;
}

/*
 * Requests a project release: onReleaseProject reads projectId and userId from it, stores a new
 * project version and then publishes ProjectReleasedEvent with the same two values.
 */
package com.syrotro.station.metadata.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * 项目发布事件
 *
 * @see ProjectReleaseHandle#onReleaseProject(ReleaseProjectEvent)
 */
public class ReleaseProjectEvent extends ApplicationEvent {

    private static final long serialVersionUID = -2704827718741353461L;

    @Getter
    private final Integer projectId;

    @Getter
    private final String userId;

    public ReleaseProjectEvent(Object source, Integer projectId, String userId) {
        super(source);
        this.projectId = projectId;
        this.userId = userId;
    }
}

/*
 * Carries the project id and acting user id from onReleaseProject, which publishes it after
 * storing the project version, to onProjectRelease, which releases the field versions of the
 * project's events.
 */
package com.syrotro.station.metadata.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * 项目版本发布
 * <p>
 * 在 {@link ProjectReleaseHandle#onProjectRelease(ProjectReleasedEvent)} 被回调
 *
 * @see ProjectReleaseHandle#onProjectRelease(ProjectReleasedEvent)
 */
public class ProjectReleasedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1530204411635217959L;

    @Getter
    private final Integer projectId;

    @Getter
    private final String userId;

    public ProjectReleasedEvent(Object source, Integer projectId, String userId) {
        super(source);
        this.projectId = projectId;
        this.userId = userId;
    }
}

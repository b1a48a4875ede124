/*
 * Serializable pair of one domain and its field list, the unit a release keeps in its domains list
 * and that providers may add.
 */
package com.syrotro.station.metadata.release;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syrotro.station.metadata.model.ProjectDomain;
import com.syrotro.station.metadata.model.ProjectField;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProjectDomainField implements Serializable
{
    private static final long serialVersionUID = 5792449753643566221L;

    /**
     * During JSON binding, the listed audit properties of the nested domain and of each field are
     * ignored.
     */
    @JsonIgnoreProperties({"createTime", "createUser", "modifyTime", "modifyUser", "status"})
    private ProjectDomain domain;

    @JsonIgnoreProperties({"createTime", "createUser", "modifyTime", "modifyUser", "status"})
    private List<ProjectField> fields;

    public ProjectDomainField()
    {
    }

    public ProjectDomainField(ProjectDomain domain, List<ProjectField> fields)
    {
        this.domain = domain;
        this.fields = fields;
    }
}

/*
 * Holds one released project configuration: project identity, index name, version, and its domains
 * with their fields. validate checks the domain rules a release must meet, and asTable indexes
 * fields by domain name and field name.
 */
package com.syrotro.station.metadata.release;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.syrotro.station.metadata.model.DomainType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.index.internal.DomainDataType;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Getter
@Setter
public class ProjectRelease implements Serializable
{
    private static final long serialVersionUID = 5708417193289587089L;

    private Integer projectId;

    private String projectName;

    private String projectType;

    private String features;

    private String dbName;

    private Long projectVersion;

    /**
     * buildFromProjectRelease adds domains and fields in this list order.
     */
    private List<ProjectDomainField> domains;

    /**
     * 校验domain分组域
     */
    protected void validDomains()
    {
        // A null or empty domain list fails here with IllegalArgumentException, before any label
        // is read.
        Assert.notEmpty(domains, "项目域列表为空");
        Set<String> labels = new HashSet<>();
        Set<String> duplicateLabels = new HashSet<>();
        // The first occurrence of a label goes to labels and any repeat to duplicateLabels. For
        // example, A,B,A,A gives duplicateLabels {A}, so each duplicate label is reported once.
        domains.forEach(d -> {
            // Uniqueness is checked on labels only; two domains with the same name but different
            // labels pass.
            final String label = d.getDomain()
                    .getLabel();
            (labels.contains(label) ? duplicateLabels : labels).add(label);
        });
        // The message joins every duplicated label with commas, in no defined order.
        Assert.isTrue(duplicateLabels.isEmpty(), String.format("分组域中文名【%s】存在重复，请修正！", String.join(",", duplicateLabels)));
    }

    /**
     * 项目配置校验
     */
    public void validate()
    {
        // 校验domains
        this.validDomains();
        // 校验患者域
        List<ProjectDomainField> pdfs = domains.stream()
                .filter(d -> Objects.equals(d.getDomain()
                        .getDomainType(), DomainType.PATIENT.getCode()))
                .collect(Collectors.toList());
        // validDomains has already rejected a null or empty list. Zero or several patient-type
        // domains both fail here, so pdfs.get(0) below always has an element.
        Assert.isTrue(pdfs.size() == 1, "必须存在且只能存在一个患者基本信息域定义");
        ProjectDomainField pdf = pdfs.get(0);
        Assert.isTrue(Objects.equals(pdf.getDomain()
                .getDataType(), DomainDataType.MAP.type), "患者域数据类型只能是单条的");
        // 校验全项目的时候，检查病史域
        if (Objects.equals("ALL", this.projectType))
        {
            pdfs = domains.stream()
                    .filter(d -> Objects.equals(d.getDomain()
                            .getDomainType(), DomainType.MH.getCode()))
                    .toList();
            Assert.isTrue(pdfs.size() == 1, "必须存在且只能存在一个病史基本信息域定义");
            pdf = pdfs.get(0);
            Assert.isTrue(Objects.equals(pdf.getDomain()
                    .getDataType(), DomainDataType.MAP.type), "病史域数据类型只能是单条的");
        }
    }

    /**
     * Rows are domain names, columns are field names, and values are the ProjectField objects. A
     * null or empty domain list gives an empty table, and a repeated pair of domain and field name
     * keeps the last field put.
     */
    public Table<String, String, Object> asTable()
    {
        Table<String, String, Object> table = HashBasedTable.create();
        if (!CollectionUtils.isEmpty(domains))
        {
            domains.forEach(domain -> {
                String dn = domain.getDomain()
                        .getName();
                domain.getFields()
                        .forEach(field -> {
                            table.put(dn, field.getName(), field);
                        });
            });
        }
        return table;
    }
}

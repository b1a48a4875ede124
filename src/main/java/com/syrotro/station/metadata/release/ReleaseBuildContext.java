/*
 * Lets every ReleaseFieldProvider bean extend a release's domain list with extra domains, adding a
 * provider's domain only when no domain of that name is already present.
 */
package com.syrotro.station.metadata.release;

import com.syrotro.station.metadata.model.ProjectEventInfo;
import com.syrotro.station.metadata.model.ProjectInfo;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class ReleaseBuildContext {


    /**
     * Spring injects the ReleaseFieldProvider beans here. isNotEmpty is computed once, so a null
     * or empty list makes both merge methods return their input untouched.
     */
    private final List<ReleaseFieldProvider> providerList;

    private final boolean isNotEmpty;

    public ReleaseBuildContext(List<ReleaseFieldProvider> providerList) {
        this.providerList = providerList;
        this.isNotEmpty = null != providerList && !providerList.isEmpty();
    }

    /**
     * 增加字段
     *
     * @param projectInfo 源项目信息
     * @param domainFields 之前字段
     * @return 增加字段后的字段信息
     */
    public List<ProjectDomainField> mergeIfMoreFields(ProjectInfo projectInfo, List<ProjectDomainField> domainFields){
        if(isNotEmpty){
            for (ReleaseFieldProvider provider : providerList) {
                List<ProjectDomainField> dfs = provider.getByProject(projectInfo);
                if(Objects.nonNull(dfs) && !dfs.isEmpty()){
                    for (ProjectDomainField df : dfs) {
                        if(domainFields.stream().noneMatch(o -> o.getDomain().getName().equals(df.getDomain().getName()))){
                            domainFields.add(df);
                        }
                    }
                }
            }
        }
        return domainFields;
    }

    /**
     * 增加字段
     *
     * @param projectInfo 源项目信息
     * @param eventInfo   事件信息
     * @param domainFields 之前字段
     * @return 增加字段后的字段信息
     */
    public List<ProjectDomainField> mergeIfMoreFields(ProjectInfo projectInfo, ProjectEventInfo eventInfo, List<ProjectDomainField> domainFields){
        if(isNotEmpty){
            for (ReleaseFieldProvider provider : providerList) {
                List<ProjectDomainField> dfs = provider.getByProjectAndEvent(projectInfo, eventInfo);
                if(Objects.nonNull(dfs) && !dfs.isEmpty()){
                    for (ProjectDomainField df : dfs) {
                        if(domainFields.stream().noneMatch(o -> o.getDomain().getName().equals(df.getDomain().getName()))){
                            domainFields.add(df);
                        }
                    }
                }
            }
        }
        return domainFields;
    }

}

package com.syrotro.station.main.vo;

import com.syrotro.station.main.common.model.SysProject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.station.core.auth.AppUserInfo;
import org.station.core.plugin.TreeNode;

/**
 * 用户配置
 *
 */
@Getter
@Setter
public class ProfileVo {
    //获取用户信息
    private AppUserInfo userInfo;
    //获取项目组信息
    private List<SysProject> projectList = new ArrayList<>();
    //获取权限信息
    private List<TreeNode> sysPlugins = new ArrayList<>();
}

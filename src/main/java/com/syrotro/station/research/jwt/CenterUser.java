/*
 * Plain Lombok bean holding a user id and name, a token with its expiry value, permitted project
 * ids, action names and a DataScope.
 */
package com.syrotro.station.research.jwt;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.search.DataScope;

@Getter
@Setter
public class CenterUser {
    private String userId;
    private String userName;
    private Long expiredAt;
    private String token;
    private List<Integer> projectIds;
    private List<String> actions;
    private DataScope scope;
}

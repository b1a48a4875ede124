/*
 * Holds the four parts of the hospital reset job parameter, in their '#'-separated order.
 */
package com.syrotro.station.elink.job;

import java.util.List;

public record HospitalRefreshParam(String database, String bossdb, List<Integer> namePids, List<Integer> sourcePids) {
}

/*
 * Contract for supplying a list of hospital ids as integers.
 */
package com.syrotro.station.main.common;

import java.util.List;

public interface Np2HospitalIdsSupport {
    List<Integer> np2HospitalIds();
}

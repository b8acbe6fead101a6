package com.obnotra.karmadbi.driver.entities;

/**
 * The status element of a result document.
 */
public class KarmaDBiDataStatus {
}

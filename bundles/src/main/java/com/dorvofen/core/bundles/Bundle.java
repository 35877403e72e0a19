/*
 * Declares the read-only values a bundle exposes: its id, format version, type, identifiers,
 * organisation, summary and relevance and expiration dates.
 */
package com.dorvofen.core.bundles;

import java.util.Date;

/**
 * Interface for "bundles"
 *
 */
public interface Bundle {

  String bundleId();

  Integer bundleFormatVersion();
  String bundleType();
  String bundleIdentifier();
  String bundleSerialNumber();
  String bundleOrgName();
  String bundleSummary();
  Date bundleRelevanceDate();
  Date bundleExpirationDate();
}

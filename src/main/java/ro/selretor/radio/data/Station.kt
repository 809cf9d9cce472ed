package ro.selretor.radio.data

/**
 * The station's address, before the stream's and the metadata's paths: the JVM system property
 * station.url where it is set, else the station's own.
 */
val stationUrl: String get() = System.getProperty("station.url") ?: "https://radio-station.example"

/*
 * Holds a reverse-geocoding reply as nested read-only beans: each result has a formatted address,
 * a place id, its type tags and a geometry holding the point. The getters return the stored lists
 * and objects as they are, with no copy and no null check, so an absent list comes back as null.
 */
package com.lanvevan.tracker.model;

import java.util.List;

/**
 * A reverse-geocoding answer in the public geocoder's shape: status "OK" and results, best first.
 */
public class GoogleAddressEntry {
    private String status;
    private List<ResultsBean> results;

    public String getStatus() {
        return status;
    }

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class ResultsBean {
        private String formatted_address;
        private String place_id;
        private List<String> types;
        private GeometryBean geometry;

        public String getFormatted_address() {
            return formatted_address;
        }

        public String getPlace_id() {
            return place_id;
        }

        public List<String> getTypes() {
            return types;
        }

        public GeometryBean getGeometry() {
            return geometry;
        }

        /**
         * The beans follow the reply's nesting of result, then geometry, then location, so a
         * result's point is reached as getGeometry().getLocation().
         */
        public static class GeometryBean {
            private LocationBean location;
            private String location_type;

            public LocationBean getLocation() {
                return location;
            }

            public String getLocation_type() {
                return location_type;
            }

            public static class LocationBean {
                /**
                 * As plain doubles these read 0.0 when never set, so a missing coordinate gives 0
                 * rather than an error.
                 */
                private double lat;
                private double lng;

                public double getLat() {
                    return lat;
                }

                public double getLng() {
                    return lng;
                }
            }
        }
    }
}

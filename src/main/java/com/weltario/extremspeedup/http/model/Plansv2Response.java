/*
 * Groups purchasable plans into tabs. Each tab carries its name, description, a recommend flag and
 * its list of plans, and each plan carries a price string, a separate currency symbol and three
 * description lines. Only the getters read the fields.
 */
package com.weltario.extremspeedup.http.model;

import java.io.Serializable;
import java.util.List;

/**
 * 套餐 (/api/client/v2/plans)
 */
public class Plansv2Response {
    private List<TabsBean> tabs;

    public List<TabsBean> getTabs() {
        return tabs;
    }

    /**
     * Serializable, so a single tab with its plans can be written out through Java serialization.
     * This works only because PlansBean is Serializable too, and the list the tab holds must
     * itself be a serializable implementation.
     */
    public static class TabsBean implements Serializable {
        private int id;
        private String name;
        private String description;
        private boolean is_recommend;
        private List<PlansBean> plans;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isIs_recommend() {
            return is_recommend;
        }

        public List<PlansBean> getPlans() {
            return plans;
        }

        public static class PlansBean implements Serializable {
            private int id;
            private String name;
            /**
             * Price and currency symbol are separate strings, so a symbol "$" and a price "9.99"
             * must be combined by whatever shows them.
             */
            private String price;
            private String currency_symbol;
            private String description1;
            private String description2;
            private String description3;
            private boolean is_recommend;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getPrice() {
                return price;
            }

            public String getCurrency_symbol() {
                return currency_symbol;
            }

            public String getDescription1() {
                return description1;
            }

            public String getDescription2() {
                return description2;
            }

            public String getDescription3() {
                return description3;
            }

            public boolean isIs_recommend() {
                return is_recommend;
            }
        }
    }
}

/*
 * Holds a four-level tree: a list of lines, each with named continents, each continent with
 * countries and each country with regions. Country and region nodes carry an id, name, abbr and
 * node_type_id, plus a collected flag, and that flag is the only state with a setter. Code can
 * therefore mark favourites on a copy of the tree while the server-supplied values stay read-only.
 * Every class, including each nested one, implements Serializable, because a single
 * non-serializable nested type would make serializing the whole tree throw.
 */
package com.weltario.extremspeedup.http.model;

import java.io.Serializable;
import java.util.List;

/**
 * 自选线路 (/api/client/v1/nodes/customize_lines)，经 Bundle 与深度复制传递，均可序列化
 */
public class SpecifiesLineResponse implements Serializable {
    /**
     * There is no setter or constructor, so this list is null until something such as a reflective
     * deserializer assigns it.
     */
    private List<LinesBean> lines;

    public List<LinesBean> getLines() {
        return lines;
    }

    public static class LinesBean implements Serializable {
        private String name;
        private List<NodeContinentsBean> node_continents;

        public String getName() {
            return name;
        }

        public List<NodeContinentsBean> getNode_continents() {
            return node_continents;
        }

        /**
         * Continents have a name but no id, so they can only be told apart by name or by their
         * position in the list.
         */
        public static class NodeContinentsBean implements Serializable {
            private String name;
            private List<NodeCountriesBean> node_countries;

            public String getName() {
                return name;
            }

            public List<NodeCountriesBean> getNode_countries() {
                return node_countries;
            }

            /**
             * id and node_type_id are ints that read 0 until assigned, so a 0 cannot be told apart
             * from a value that was never set.
             */
            public static class NodeCountriesBean implements Serializable {
                private int id;
                private String name;
                /**
                 * 国旗图片地址
                 */
                private String abbr;
                private int node_type_id;
                /**
                 * 是否已收藏，只在客户端使用
                 */
                private boolean countriescollectionflag;
                private List<NodeRegionsBean> node_regions;

                public int getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public String getAbbr() {
                    return abbr;
                }

                public int getNode_type_id() {
                    return node_type_id;
                }

                public boolean isCountriescollectionflag() {
                    return countriescollectionflag;
                }

                /**
                 * The flag starts false on every new or deserialized object, so callers must set
                 * it again after each load for it to reflect saved favourites.
                 */
                public void setCountriescollectionflag(boolean countriescollectionflag) {
                    this.countriescollectionflag = countriescollectionflag;
                }

                public List<NodeRegionsBean> getNode_regions() {
                    return node_regions;
                }

                /**
                 * Leaf of the tree: regions have no child list and repeat the country fields, with
                 * their own flag.
                 */
                public static class NodeRegionsBean implements Serializable {
                    private int id;
                    private String name;
                    private String abbr;
                    private int node_type_id;
                    /**
                     * 是否已收藏，只在客户端使用
                     */
                    private boolean regionscollectionflag;

                    public int getId() {
                        return id;
                    }

                    public String getName() {
                        return name;
                    }

                    public String getAbbr() {
                        return abbr;
                    }

                    public int getNode_type_id() {
                        return node_type_id;
                    }

                    public boolean isRegionscollectionflag() {
                        return regionscollectionflag;
                    }

                    public void setRegionscollectionflag(boolean regionscollectionflag) {
                        this.regionscollectionflag = regionscollectionflag;
                    }
                }
            }
        }
    }
}

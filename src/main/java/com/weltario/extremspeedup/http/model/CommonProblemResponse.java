/*
 * Help-center payload: a list of entries, each a title and content pair. Getters are the only
 * accessors, so deserialization fills the fields.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

/**
 * 帮助中心 (/api/client/v1/help_manuals)
 */
public class CommonProblemResponse {
    private List<HelpManualsBean> help_manuals;

    public List<HelpManualsBean> getHelp_manuals() {
        return help_manuals;
    }

    public static class HelpManualsBean {
        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}

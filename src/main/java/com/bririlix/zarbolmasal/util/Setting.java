/*
 * A name and data string pair holding one row of the setting table, built by SettingsDatabase when
 * it reads all rows.
 */
package com.bririlix.zarbolmasal.util;

class Setting {
        private String name;
        private String data;

        public Setting(String name, String data) {
                this.name = name;
                this.data = data;
        }

        public String getData() {
                return data;
        }

        public String getName() {
                return name;
        }


}

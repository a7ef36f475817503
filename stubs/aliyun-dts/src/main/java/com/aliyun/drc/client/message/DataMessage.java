// Stand-in for Aliyun's DTS change record types (com.aliyun.drc.client.message.DataMessage with its
// Record, Record.Type, Record.Field and Record.Field.Type).
package com.aliyun.drc.client.message;

import com.aliyun.drc.utils.MetaMappingUtils;

import java.util.List;
import java.util.Map;

public class DataMessage {

    /**
     * One row change. An UPDATE lists every field twice: first the before image, then the after
     * image, in the same field order.
     */
    public static class Record {

        public enum Type {
            INSERT, UPDATE, DELETE, REPLACE, DDL, BEGIN, COMMIT
        }

        private final Type opt;
        private final String dbname;
        private final String tablename;
        private final String primaryKeys;
        private final Map<String, String> attributes;
        private final List<Field> fieldList;
        private final MetaMappingUtils metaMappingUtils;

        public Record(Type opt, String dbname, String tablename, String primaryKeys,
                      Map<String, String> attributes, List<Field> fieldList, MetaMappingUtils metaMappingUtils) {
            this.opt = opt;
            this.dbname = dbname;
            this.tablename = tablename;
            this.primaryKeys = primaryKeys;
            this.attributes = attributes;
            this.fieldList = fieldList;
            this.metaMappingUtils = metaMappingUtils;
        }

        public Type getOpt() {
            return opt;
        }

        public String getDbname() {
            return dbname;
        }

        public String getTablename() {
            return tablename;
        }

        public String getPrimaryKeys() {
            return primaryKeys;
        }

        public String getAttribute(String key) {
            return attributes.get(key);
        }

        public List<Field> getFieldList() {
            return fieldList;
        }

        public MetaMappingUtils getMetaMappingUtils() {
            return metaMappingUtils;
        }

        public static class Field {

            public enum Type {
                NULL, BIT, INT8, INT16, INT24, INT32, INT64, FLOAT, DOUBLE, DECIMAL, TIMESTAMP, DATE, TIME,
                DATETIME, ENUM, SET, BLOB, GEOMETRY, STRING, JSON, UNKOWN
            }

            private final String fieldname;
            private final Type type;
            private final String encoding;
            private final ByteString value;

            public Field(String fieldname, Type type, String encoding, ByteString value) {
                this.fieldname = fieldname;
                this.type = type;
                this.encoding = encoding;
                this.value = value;
            }

            public String getFieldname() {
                return fieldname;
            }

            public Type getType() {
                return type;
            }

            public String getEncoding() {
                return encoding;
            }

            /**
             * Null for an SQL NULL.
             */
            public ByteString getValue() {
                return value;
            }
        }
    }
}

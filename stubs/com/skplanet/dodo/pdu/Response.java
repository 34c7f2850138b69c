// Stand-in for the ONE store IAP SDK v16 (API v4) response PDU (com.skplanet.dodo.pdu.Response): the SDK's answer to
// a command or payment, with public fields named as in its JSON, as the SDK's own class has them.
package com.skplanet.dodo.pdu;

import java.util.List;

public class Response {
    public String api_version;
    public String identifier;
    public String method;
    public Result result;

    public static class Result {
        public String message;
        public String code;
        public String txid;
        public String receipt;
        public Integer count;
        public List<Product> product;

        @Override
        public String toString() {
            return "Result{code=" + code + ", message=" + message + ", txid=" + txid + ", count=" + count + ", product=" + product + "}";
        }
    }

    public static class Product {
        public String id;
        public String name;
        public String type;
        public String kind;
        public Double price;

        @Override
        public String toString() {
            return "Product{id=" + id + ", name=" + name + ", type=" + type + ", kind=" + kind + ", price=" + price + "}";
        }
    }

    @Override
    public String toString() {
        return "Response{api_version=" + api_version + ", identifier=" + identifier + ", method=" + method + ", result=" + result + "}";
    }
}

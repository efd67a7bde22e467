package com.valnezo.app.api.http;

import com.valnezo.app.dispatch.Scope;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class ApiCallback {
    private ApiCallback() {
    }

    /**
     * Receives the reply of one HTTP call. T is String (the body as is) or JSONObject (the body
     * parsed; a body that does not parse is a failure with code -1).
     */
    public abstract static class Handler<T> {
        final Scope.CallbackThread thread;

        public Handler(Scope.CallbackThread thread) {
            this.thread = thread;
        }

        protected abstract void onSuccess(T result);

        public abstract void onFailure(int code, String reason);

        /**
         * T as written by the subclass that names it, e.g. Handler<JSONObject>.
         */
        private Type resultType() {
            Class<?> c = getClass();
            while (c.getSuperclass() != Handler.class) {
                c = c.getSuperclass();
            }
            return ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
        }

        /**
         * Turns the body into T, then calls onSuccess, or onFailure when it does not parse.
         */
        @SuppressWarnings("unchecked")
        void succeed(String body) {
            Object result = body;
            if (resultType() == JSONObject.class) {
                try {
                    result = new JSONObject(body);
                } catch (JSONException e) {
                    onFailure(-1, e.getMessage());
                    return;
                }
            }
            onSuccess((T) result);
        }
    }
}

package com.pelrilia.mellow.runner;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class GraphRunnerClosure extends TypeToken<Map<String, Object>> {
    GraphRunnerClosure(GraphRunner runner) {
    }
}

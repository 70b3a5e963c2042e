package com.pelrilia.mellow.runner;

import com.pelrilia.mellow.core.TaskMessage;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class GraphRunnerClosure2 extends TypeToken<Map<String, TaskMessage>> {
    GraphRunnerClosure2(GraphRunner runner) {
    }
}

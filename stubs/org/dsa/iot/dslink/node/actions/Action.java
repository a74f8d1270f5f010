// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
package org.dsa.iot.dslink.node.actions;

import java.util.ArrayList;
import java.util.List;

import org.dsa.iot.dslink.node.Permission;
import org.dsa.iot.dslink.util.handler.Handler;

public class Action {
    private final Handler<ActionResult> handler;
    private final List<Parameter> parameters = new ArrayList<>();

    public Action(Permission permission, Handler<ActionResult> handler) {
        this.handler = handler;
    }

    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public Handler<ActionResult> getHandler() {
        return handler;
    }
}

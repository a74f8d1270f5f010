// Stand-in for the DSLink SDK, not served at this version: the members the link calls.
// start() does the broker's part: loads nodes.json, connects the responder, then runs the console commands of the README.
package org.dsa.iot.dslink;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dsa.iot.dslink.node.Node;
import org.dsa.iot.dslink.node.NodeManager;
import org.dsa.iot.dslink.node.actions.ActionResult;
import org.dsa.iot.dslink.node.value.Value;

public class DSLinkFactory {
    private static final Pattern PARAMETER = Pattern.compile("(\\w+)=(.*?)(?= \\w+=|$)");

    public static void start(String[] args, DSLinkHandler handler) {
        DSLink link = new DSLink();
        NodeManager manager = link.getNodeManager();
        Path file = Paths.get("nodes.json");
        try {
            if(Files.exists(file)) {
                manager.load(file);
            }
            handler.onResponderInitialized(link);
            handler.onResponderConnected(link);
            if(handler.isRequester()) {
                handler.onRequesterInitialized(link);
                handler.onRequesterConnected(link);
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        // The console loop reading list and invoke commands from standard input is specific to
        // this stub; the DSLink SDK's start connects the link to a broker over the network
        // instead.
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String[] command = in.nextLine().trim().split(" ", 3);
            try {
                if(command[0].equals("list") && command.length > 1) {
                    System.out.print(manager.list(command[1]));
                } else if(command[0].equals("invoke") && command.length > 1) {
                    Node node = manager.getNode(command[1]);
                    Map<String, Value> parameters = new HashMap<>();
                    Matcher m = PARAMETER.matcher(command.length > 2 ? command[2] : "");
                    while (m.find()) {
                        parameters.put(m.group(1), new Value(m.group(2)));
                    }
                    try {
                        node.getAction().getHandler().handle(new ActionResult(node, parameters));
                    } finally {
                        manager.save(file);
                    }
                } else if(!command[0].isEmpty()) {
                    System.out.println("Commands: list PATH | invoke PATH Key=value ...");
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }
}

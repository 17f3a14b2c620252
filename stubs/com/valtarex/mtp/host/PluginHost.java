/*
 * Stand-in for the MTP platform, the host that loads this plug-in: it does the host's part and no more.
 * Input file: {"properties": {...}, "domains": {"<collection>": [documents]}, "snmp": {"<address>": value},
 * "calls": [{"bean": "...", "method": "...", "data": {...}}]}.
 * It also registers two plain stand-ins: the SNMP plug-in's performGetData command, which answers from "snmp"
 * instead of a device, and the transformation rules' transform action, whose rule's "mapping" names, for each
 * field of the event, the field of the source whose value it takes.
 */
package com.valtarex.mtp.host;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.certmanager.CertManagerService;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.handlers.OnPluginStart;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.mtp.core.trustmanager.service.ReloadableTrustManagerFactory;
import com.valtarex.taf.plugin.engineadapter.ie.config.PluginConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hazelcast.config.Config;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.instance.HazelcastInstanceFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

public final class PluginHost {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private PluginHost() {
    }

    public static void main(String[] args) throws Exception {
        JsonNode input = MAPPER.readTree(new File(args[0]));
        AnnotationConfigApplicationContext context = start(input);
        HazelcastInstanceFactory.getHazelcastInstance("mtp-default").getTopic("datapoints")
                .addMessageListener(message -> System.out.println("topic datapoints: " + message.getMessageObject()));
        for (JsonNode call : input.path("calls")) {
            String name = call.path("bean").asText() + "." + call.path("method").asText();
            Object bean = context.getBean(call.path("bean").asText());
            try {
                Object answer = bean.getClass().getMethod(call.path("method").asText(), JsonNode.class)
                        .invoke(bean, call.path("data"));
                System.out.println("call " + name + " answered: " + answer);
            } catch (InvocationTargetException e) {
                System.out.println("call " + name + " failed: " + e.getCause());
            }
        }
        Thread.sleep(500); // lets the topic's listener print what was published last
        context.getBean(DomainServiceFactory.class).getServices().forEach((collection, service) ->
                System.out.println("collection " + collection + ": " + service.getPage(null, null).getContent()));
        context.close();
        HazelcastInstanceFactory.shutdownAll();
    }

    /**
     * Starts the plug-in as the host does: Hazelcast, the Spring context, the registrations, the input's documents,
     * then each OnPluginStart handler.
     */
    @SuppressWarnings("unchecked")
    public static AnnotationConfigApplicationContext start(JsonNode input) {
        Config config = new Config("mtp-default");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.socket.bind.any", "false");
        NetworkConfig network = config.getNetworkConfig();
        network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        network.getJoin().getMulticastConfig().setEnabled(false);
        network.getJoin().getTcpIpConfig().setEnabled(false);
        HazelcastInstanceFactory.getOrCreateHazelcastInstance(config);

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        Map<String, Object> properties = MAPPER.convertValue(input.path("properties"), Map.class);
        context.getEnvironment().getPropertySources().addFirst(
                new MapPropertySource("input", properties == null ? new HashMap<>() : properties));
        context.register(DomainServiceFactory.class, JobService.class, DistributedLockService.class,
                CertManagerService.class, ReloadableTrustManagerFactory.class, PluginConfiguration.class);
        context.refresh();

        DomainServiceFactory factory = context.getBean(DomainServiceFactory.class);
        // the engines of this adapter's type
        factory.serveAs("intelligentengines", "engines");
        factory.get("engines").registerAction("register",
                context.getBean("registerEngineAction", OnExecuteCustomAction.class));
        factory.get("transformationrules").registerAction("transform", request -> transform(factory, request));
        context.getBean(JobService.class).register("taf-plugin-snmp.performGetData",
                job -> performGetData(input.path("snmp"), job));

        input.path("domains").fields().forEachRemaining(domain ->
                domain.getValue().forEach(document -> factory.get(domain.getKey()).create(document)));
        ObjectNode plugin = JsonUtil.createObjectNode().put("programmaticName", "taf-plugin-ieadapter");
        context.getBeansOfType(OnPluginStart.class).values().forEach(handler -> handler.onPluginStart(plugin));
        return context;
    }

    private static ObjectNode transform(DomainServiceFactory factory, JsonNode request) {
        JsonNode rule = factory.get("transformationrules").getById(request.path("id").asText(), null);
        JsonNode source = request.path("parameter").path("source");
        ObjectNode event = JsonUtil.createObjectNode();
        rule.path("mapping").fields().forEachRemaining(field ->
                event.set(field.getKey(), source.get(field.getValue().asText())));
        return event;
    }

    private static ObjectNode performGetData(JsonNode values, JsonNode job) {
        ObjectNode answer = JsonUtil.createObjectNode();
        ArrayNode data = answer.putArray("data");
        for (JsonNode point : job.path("parameterData").path("data")) {
            ObjectNode entry = data.addObject().put("alias", point.path("alias").asText());
            if (values.has(point.path("address").asText())) {
                entry.set("value", values.get(point.path("address").asText()));
            }
        }
        return answer;
    }
}

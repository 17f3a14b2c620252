/*
 * Stand-in for the MTP platform's data service of one collection, kept in memory. Queries are the MongoDB-style
 * texts the plug-in writes: dotted paths that descend into arrays, equal to a plain value, or {$all: [...]} whose
 * elements are values or {$regex, $options}.
 */
package com.valtarex.mtp.core.generic.service;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class DomainService {

    private static final String ID = "_id";
    private static final ObjectMapper QUERY_READER = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

    private final Map<String, ObjectNode> documents = new LinkedHashMap<>();
    private final Map<String, OnExecuteCustomAction> actions = new ConcurrentHashMap<>();

    public String getIdProperty() {
        return ID;
    }

    public synchronized JsonNode create(JsonNode document) {
        ObjectNode copy = document.deepCopy();
        if (!copy.hasNonNull(ID)) {
            copy.put(ID, UUID.randomUUID().toString());
        }
        documents.put(copy.get(ID).asText(), copy);
        return copy.deepCopy();
    }

    public synchronized JsonNode getById(String id, String projection) {
        JsonNode document = documents.get(id);
        return document == null ? null : document.deepCopy();
    }

    public Page<JsonNode> getPage(Pageable pageable, Filter filter) {
        List<JsonNode> found = find(filter);
        if (pageable == null) {
            return new PageImpl<>(found);
        }
        int from = Math.min(pageable.getOffset(), found.size());
        int to = Math.min(from + pageable.getPageSize(), found.size());
        return new PageImpl<>(found.subList(from, to), pageable, found.size());
    }

    public void forEach(Filter filter, Consumer<JsonNode> consumer) {
        find(filter).forEach(consumer);
    }

    public synchronized void delete(String id) {
        documents.remove(id);
    }

    public synchronized void delete(Filter filter) {
        find(filter).forEach(document -> documents.remove(document.get(ID).asText()));
    }

    public synchronized JsonNode patchUpdate(String id, JsonNode patch) {
        ObjectNode document = documents.get(id);
        if (document == null) {
            return null;
        }
        merge(document, patch);
        return document.deepCopy();
    }

    /**
     * Calls the action that the host registered under that name with {"id": id, "parameter": parameters}.
     */
    public JsonNode executeAction(String id, String action, JsonNode parameters) {
        ObjectNode request = JsonUtil.createObjectNode().put("id", id);
        request.set("parameter", parameters);
        return Objects.requireNonNull(actions.get(action), "No action " + action).onExecuteCustomAction(request);
    }

    /** The host's part: the handler of the named action. */
    public void registerAction(String action, OnExecuteCustomAction handler) {
        actions.put(action, handler);
    }

    private synchronized List<JsonNode> find(Filter filter) {
        JsonNode query = read(filter == null ? null : filter.getQuery());
        return documents.values().stream()
                .filter(document -> matches(document, query))
                .map(document -> (JsonNode) document.deepCopy())
                .collect(Collectors.toList());
    }

    private static JsonNode read(String query) {
        try {
            return QUERY_READER.readTree(query == null ? "{}" : query);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean matches(JsonNode document, JsonNode query) {
        Iterator<Map.Entry<String, JsonNode>> conditions = query.fields();
        while (conditions.hasNext()) {
            Map.Entry<String, JsonNode> condition = conditions.next();
            List<JsonNode> values = new ArrayList<>();
            collect(document, condition.getKey().split("\\."), 0, values);
            JsonNode all = condition.getValue().get("$all");
            if (all == null ? !values.contains(condition.getValue()) : !matchesAll(values, all)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesAll(List<JsonNode> values, JsonNode all) {
        for (JsonNode element : all) {
            if (values.stream().noneMatch(value -> matchesElement(value, element))) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesElement(JsonNode value, JsonNode element) {
        if (!element.has("$regex")) {
            return element.equals(value);
        }
        int flags = element.path("$options").asText().contains("i") ? Pattern.CASE_INSENSITIVE : 0;
        return Pattern.compile(element.get("$regex").asText(), flags).matcher(value.asText()).find();
    }

    private static void collect(JsonNode node, String[] path, int index, List<JsonNode> values) {
        if (node.isArray()) {
            node.forEach(element -> collect(element, path, index, values));
        } else if (index == path.length) {
            values.add(node);
        } else if (node.has(path[index])) {
            collect(node.get(path[index]), path, index + 1, values);
        }
    }

    private static void merge(ObjectNode document, JsonNode patch) {
        patch.fields().forEachRemaining(field -> {
            JsonNode old = document.get(field.getKey());
            if (old instanceof ObjectNode && field.getValue().isObject()) {
                merge((ObjectNode) old, field.getValue());
            } else {
                document.set(field.getKey(), field.getValue().deepCopy());
            }
        });
    }
}

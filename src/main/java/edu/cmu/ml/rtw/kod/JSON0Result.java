/*
 * Holds a JSON0 query's answer, meaning its kind, its predictions and its entity map, and renders
 * it as JSON with Gson. The fields are public and filled directly, as getJSON0Result does.
 * getJSONString builds ordered maps from the predictions so their keys come out in a fixed order,
 * while entMap items go to Gson as they are. escapeJSON works on single strings, apart from that
 * rendering.
 */
package edu.cmu.ml.rtw.kod;

import com.google.gson.Gson;

import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.pra.on_demand.PRARMI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer to a JSON0 query: its kind, the predictions, and the entity map (tokens, concepts
 * and literal strings of the entities involved). getJSONString gives the JSON0 form:
 * {"kind": ..., "items": [{"lit1"|"ent1": ..., "predicate": ..., "lit2"|"ent2": ...,
 * "justifications": [{"agent", "agentType", "probability", "iteration", "date", "comment"}]}],
 * "entMap": [{"entity", "refersToConcept", "referredToByToken", "literalString"}]}.
 */
public class JSON0Result {
    public String kind;
    public List<JSON0Prediction> predictions = new ArrayList<JSON0Prediction>();
    public List<PRARMI.EntMapItem> entMap = new ArrayList<PRARMI.EntMapItem>();

    public JSON0Result(String kind) {
        this.kind = kind;
    }

    public String getJSONString() {
        // LinkedHashMap keeps keys in insertion order, so the output always gives kind, then
        // items, then entMap.
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("kind", kind);
        List<Object> items = new ArrayList<Object>();
        for (JSON0Prediction p : predictions) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            // Absent arguments are left out rather than written as null, so each side appears
            // under lit or ent according to which field is set.
            if (p.getLit1() != null) item.put("lit1", p.getLit1());
            if (p.getEnt1() != null) item.put("ent1", p.getEnt1().asString());
            if (p.getPredicate() != null) item.put("predicate", p.getPredicate().asString());
            if (p.getLit2() != null) item.put("lit2", p.getLit2());
            if (p.getEnt2() != null) item.put("ent2", p.getEnt2().asString());
            // The justifications key is written even when the list is empty, as [].
            List<Object> justifications = new ArrayList<Object>();
            for (SourceProb sp : p.getSourceProbs()) {
                Map<String, Object> j = new LinkedHashMap<String, Object>();
                j.put("agent", sp.getAgent());
                // An agent type is written as its toString form, and a missing one as null.
                j.put("agentType", sp.getAgentType() == null ? null : sp.getAgentType().toString());
                j.put("probability", sp.getProb());
                j.put("iteration", sp.getIteration());
                j.put("date", sp.getDateString());
                j.put("comment", sp.getComment());
                justifications.add(j);
            }
            item.put("justifications", justifications);
            items.add(item);
        }
        json.put("items", items);
        json.put("entMap", entMap);
        return new Gson().toJson(json);
    }

    /** s with the characters JSON strings may not hold escaped ("" for null). */
    public static String escapeJSON(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
        }
        return sb.toString();
    }
}

package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.SumChartCost;
import com.jayantkrish.jklol.ccg.supertag.ListSupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.SupertagChartCost;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.Supertagger;
import com.jayantkrish.jklol.ccg.supertag.WordAndPos;
import com.jayantkrish.jklol.parallel.Mapper;
import com.jayantkrish.jklol.training.NullLogFunction;
import com.jayantkrish.jklol.util.Pair;

import edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader;
import edu.cmu.ml.rtw.kbp2013.entity.DocumentEntityAnnotation;
import edu.cmu.ml.rtw.kbp2013.entity.EntityMention;
import edu.cmu.ml.rtw.kbp2013.entity.SentenceEntityAnnotation;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.util.CoreMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class KbpDocumentMapper extends Mapper<KbpDocumentMapper.UnprocessedKbpDocument,
        KbpDocumentMapper.AnnotatedKbpDocument> {

    private final MentionCcgParserInterface parser;
    private final ChartCost chartFilter;
    private final int beamSize;
    private final Supertagger supertagger;
    private final double supertaggerThreshold;
    private final long maxParseTimeMillis;
    private final int maxChartSize;
    private final int maxSentenceLength;
    private final double minMentionScore;
    private final boolean useNer;

    public KbpDocumentMapper(MentionCcgParserInterface parser, ChartCost chartFilter, int beamSize,
            Supertagger supertagger, double supertaggerThreshold,
            long maxParseTimeMillis, int maxChartSize, int maxSentenceLength,
            double minMentionScore, boolean useNer) {
        this.parser = Preconditions.checkNotNull(parser);
        this.chartFilter = chartFilter;
        this.beamSize = beamSize;
        this.supertagger = supertagger;
        this.supertaggerThreshold = supertaggerThreshold;
        this.maxParseTimeMillis = maxParseTimeMillis;
        this.maxChartSize = maxChartSize;
        this.maxSentenceLength = maxSentenceLength;
        this.minMentionScore = minMentionScore;
        this.useNer = useNer;
    }

    public AnnotatedKbpDocument map(UnprocessedKbpDocument unprocessedDoc) {
        KbpDocument document = unprocessedDoc.parseDocument();
        if (document != null) {
            List<CcgParse> sentenceParses = Lists.newArrayList();
            for (MentionTaggedSentence sentence : document.getMentionTaggedSentences(minMentionScore, useNer)) {
                // Discard mention categories that the parser has no CCG category for.
                List<TypedMention> mentions = pruneMentionsByType(sentence.getMentions());

                // Only parse sentences with at least 2 mentions that are not too long.
                if (mentions.size() > 1 && sentence.getWords().size() < maxSentenceLength) {
                    sentence = supertagSentence(sentence);
                    ChartCost filter = chartFilter;
                    if (sentence.getSupertags() != null) {
                        filter = SumChartCost.create(filter, new SupertagChartCost(sentence.getSupertags()));
                    }

                    CcgParse bestParse = null;
                    if (beamSize > 0) {
                        List<CcgParse> parses = parser.beamSearch(sentence, true, beamSize, filter,
                                new NullLogFunction(), maxParseTimeMillis, maxChartSize, 1);
                        if (parses.size() > 0) {
                            bestParse = parses.get(0); 
                        }
                    } else {
                        bestParse = parser.parse(sentence, true, filter,
                                new NullLogFunction(), maxParseTimeMillis, maxChartSize, 1);
                    }
                    sentenceParses.add(bestParse);

                    String parsed = bestParse != null ? "1" : "0";
                    System.out.println("sentence length: " + sentence.getWords().size() + " " + parsed);
                } else {
                    // We need to store a null sentence parse here so that we can match up the annotated
                    // sentences with their parses on the output side.
                    sentenceParses.add(null);
                }
            }
            return new AnnotatedKbpDocument(unprocessedDoc.getDocumentId(), document,
                    sentenceParses);
        } else {
            return AnnotatedKbpDocument.empty(unprocessedDoc.getDocumentId());
        }
    }

    private List<TypedMention> pruneMentionsByType(Collection<TypedMention> mentions) {
        List<TypedMention> prunedMentions = Lists.newArrayList();
        for (TypedMention mention : mentions) {
            Set<String> prunedCategories = Sets.newHashSet();
            for (String category : mention.getCategories()) {
                if (parser.hasCcgCategoryForType(category)) {
                    prunedCategories.add(category);
                }
            }

            if (prunedCategories.size() > 0) {
                prunedMentions.add(new TypedMention(mention.getConcept(), prunedCategories,
                        mention.getStartIndex(), mention.getEndIndex()));
            }
        }
        return prunedMentions;
    }

    private MentionTaggedSentence supertagSentence(MentionTaggedSentence sentence) {
        if (supertagger == null) {
            return sentence;
        }

        SupertaggedSentence supertaggedSentence = supertagger.multitag(
                WordAndPos.createExample(sentence.getWords(), sentence.getPosTags()),
                supertaggerThreshold);
        return new MentionTaggedSentence(supertaggedSentence, null, sentence.getMentions());
    }

    /**
     * Raw document XML which has not yet been parsed or processed with a CCG parser.
     */
    public static class UnprocessedKbpDocument {
        private final String documentId;
        private final String stanfordXml;
        private final String entityXml;

        public UnprocessedKbpDocument(String documentId, String stanfordXml, String entityXml) {
            this.documentId = Preconditions.checkNotNull(documentId);
            this.stanfordXml = Preconditions.checkNotNull(stanfordXml);
            this.entityXml = Preconditions.checkNotNull(entityXml);
        }

        /**
         * Gets the identifier for this document.
         */
        public String getDocumentId() {
            return documentId;
        }

        public KbpDocument parseDocument() {
            return KbpDocument.fromStrings(documentId, stanfordXml, entityXml);
        }
    }

    /**
     * Input data for a CCG parser. Documents consist of words, parts of speech, and
     * entity mention information.
     */
    public static class KbpDocument {
        private final String documentId;
        private final Annotation stanfordAnnotation;
        private final DocumentEntityAnnotation entities;

        private static final Map<String, String> NER_CATEGORY_MAP = Maps.newHashMap();
        private static final String NER_OTHER = "O";
        static {
            NER_CATEGORY_MAP.put("PERSON", "concept:person");
            NER_CATEGORY_MAP.put("ORGANIZATION", "concept:organization");
            NER_CATEGORY_MAP.put("LOCATION", "concept:location");
        }

        public KbpDocument(String documentId, Annotation stanfordAnnotation,
                DocumentEntityAnnotation entities) {
            this.documentId = Preconditions.checkNotNull(documentId);
            this.stanfordAnnotation = Preconditions.checkNotNull(stanfordAnnotation);
            this.entities = Preconditions.checkNotNull(entities);
        }

        public static KbpDocument fromStrings(String documentId, String stanfordDocumentXml, String entityXmlString) {
            List<Annotation> docs = StanfordCoreNLPLoader.parseFromString(stanfordDocumentXml);
            Preconditions.checkArgument(docs.size() == 1);
            Annotation doc = docs.get(0);

            DocumentEntityAnnotation docEntities = DocumentEntityAnnotation.parseFromXmlString(
                    entityXmlString);
            if (docEntities == null) {
                System.out.println("Entity XML Error: " + documentId);
                return null;
            }

            return new KbpDocument(documentId, doc, docEntities);
        }

        public String getDocumentId() {
            return documentId;
        }

        public Annotation getStanfordAnnotation() {
            return stanfordAnnotation;
        }

        public DocumentEntityAnnotation getEntities() {
            return entities;
        }

        public List<CoreMap> getStanfordSentences() {
            return getStanfordAnnotation().get(CoreAnnotations.SentencesAnnotation.class); 
        }

        public List<MentionTaggedSentence> getMentionTaggedSentences() {
            return getMentionTaggedSentences(0.0, true);
        }

        public List<MentionTaggedSentence> getMentionTaggedSentences(double minMentionScore, boolean useNer) {
            List<CoreMap> sentences = getStanfordSentences();
            List<SentenceEntityAnnotation> sentenceEntities = getEntities().getSentences();

            List<MentionTaggedSentence> taggedSentences = Lists.newArrayList();
            for (int i = 0; i < sentences.size(); i++) {
                CoreMap sentence = sentences.get(i);
                // Build the list of words in the sentence.
                List<String> words = Lists.newArrayList();
                List<String> pos = Lists.newArrayList();
                List<String> ner = Lists.newArrayList();
                for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
                    words.add(token.getString(CoreAnnotations.TextAnnotation.class));
                    pos.add(token.getString(CoreAnnotations.PartOfSpeechAnnotation.class));
                    ner.add(token.ner());
                }
                System.out.println("words: " + words);
                System.out.println("ner: " + ner);

                // Build the list of entities in the sentence.
                List<EntityMention> entityMentions = sentenceEntities.get(i).getMentions();
                List<TypedMention> typedMentions = Lists.newArrayList();
                for (EntityMention entityMention : entityMentions) {
                    String[] nellCategories = entityMention.getNellCategories();
                    double[] nellConfidences = entityMention.getNellConfidences();
                    // Skip mentions without any NELL categories.
                    if (nellCategories.length > 0) {
                        String conceptName = getMentionConceptName(entityMention.getNounPhrase());

                        List<String> categories = Lists.newArrayList();
                        List<Double> categoryScores = Lists.newArrayList();
                        for (int j = 0; j < nellCategories.length; j++) {
                            if (nellConfidences[j] > minMentionScore) {
                                categories.add("concept:" + nellCategories[j]);
                                categoryScores.add(nellConfidences[j]);
                            }
                        }

                        typedMentions.add(new TypedMention(conceptName, categories, Doubles.toArray(categoryScores),
                               entityMention.getSpanStart(), entityMention.getSpanEnd() - 1));
                    }
                }

                // Use stanford NER facts for persons, organizations, and locations. 
                if (useNer) {
                    for (int j = 0; j < ner.size(); j++) {
                        if (NER_CATEGORY_MAP.containsKey(ner.get(j))) {
                            // Starting position of an NER span.
                            if ((j == 0) || ner.get(j - 1).equals(NER_OTHER)) {
                                String nerLabel = ner.get(j);
                                String nellCategory = NER_CATEGORY_MAP.get(nerLabel);
                                
                                int endSpan = j;
                                while (endSpan < ner.size() && ner.get(endSpan).equals(nerLabel)) {
                                    endSpan++;
                                }

                                int spanStart = j + 1;
                                int spanEnd = endSpan;
                                String mentionString = Joiner.on(" ").join(words.subList(spanStart - 1, spanEnd));
                                typedMentions.add(new TypedMention(
                                        getMentionConceptName(mentionString), Arrays.asList(nellCategory), new double[] { 1.0 },
                                        spanStart, spanEnd));
                            }
                        }
                    }
                }

                MentionTaggedSentence taggedSentence = new MentionTaggedSentence(
                        ListSupertaggedSentence.createWithUnobservedSupertags(words, pos),
                        null, typedMentions);
                taggedSentences.add(taggedSentence);
            }

            return taggedSentences;
        }
    }

    private static String getMentionConceptName(String mention) {
        return "mention:" + mention.toLowerCase().replaceAll("\\s+", "_");
    }

    /**
     * Output data from parsing: the input document together with the best CCG parse
     * of each sentence (null for sentences which were skipped or could not be parsed).
     */
    public static class AnnotatedKbpDocument {
        private final String documentId;
        private final KbpDocument document;
        private final List<CcgParse> sentenceParses;

        public AnnotatedKbpDocument(String documentId, KbpDocument document,
                List<CcgParse> sentenceParses) {
            this.documentId = documentId;
            this.document = document;
            this.sentenceParses = sentenceParses;
        }

        public static AnnotatedKbpDocument empty(String documentId) {
            return new AnnotatedKbpDocument(documentId, null, null);
        }

        public String getDocumentId() {
            return documentId;
        }

        public String getAnnotationString() {
            if (document != null && sentenceParses != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("<document>");

                List<CoreMap> stanfordSentences = document.getStanfordSentences();
                List<MentionTaggedSentence> sentences = document.getMentionTaggedSentences();
                for (int i = 0; i < document.getMentionTaggedSentences().size(); i++) {
                    MentionTaggedSentence taggedSentence = sentences.get(i);
                    int stanfordSentenceId = stanfordSentences.get(i).get(CoreAnnotations.SentenceIndexAnnotation.class);
                    CcgParse parse = sentenceParses.get(i);
                    if (parse == null) {
                        // Sentences without a parse produce an empty sentence element.
                        sb.append("<sentence id=\"" + stanfordSentenceId + "\"></sentence>");
                        System.out.println("Skipping sentence (too few mentions or no parse found).");
                    } else {
                        sb.append("<sentence id=\"" + stanfordSentenceId + "\">");

                        System.out.println("words: " + taggedSentence.getWords());
                        System.out.println("pos: " + taggedSentence.getPosTags());
                        System.out.println("mentions: " + taggedSentence.getMentions());
                        System.out.println("syntactic parse: " + parse);
                        System.out.println("deps: " + parse.getAllDependencies());

                        // Print out any entailed fact instances as belief triples.
                        double parseScore = Math.log(parse.getSubtreeProbability());
                        CcgParseUtils.ExtractionAugmentedCcgParse augmentedParse = CcgParseUtils.getEntailedRelationInstancesFromParse(parse);
                        Set<CcgParseUtils.MentionRelationInstance> extractedRelations = augmentedParse.getExtractedMentionRelations();
                        System.out.println("extractions: " + extractedRelations);
                        sb.append("<categoryBeliefs>");
                        for (CcgParseUtils.MentionRelationInstance extraction: extractedRelations) {
                            if (extraction.getMentionArguments().size() != 1) {
                                continue;
                            }

                            buildInstanceXml(extraction, augmentedParse, parseScore, sb);
                        }
                        sb.append("</categoryBeliefs>");

                        sb.append("<relationBeliefs>");
                        for (CcgParseUtils.MentionRelationInstance extraction: extractedRelations) {
                            if (extraction.getMentionArguments().size() != 2) {
                                continue;
                            }

                            buildInstanceXml(extraction, augmentedParse, parseScore, sb);
                        }
                        sb.append("</relationBeliefs>");

                        sb.append("<spannedLogicalForms>");
                        for (CcgParse.SpannedExpression spannedExpression : parse.getSpannedLogicalForms(true)) {
                            sb.append("<spannedLogicalForm>");
                            sb.append("<startToken>");
                            sb.append(spannedExpression.getSpanStart() + 1);
                            sb.append("</startToken>");
                            sb.append("<endToken>");
                            sb.append(spannedExpression.getSpanEnd() + 2);
                            sb.append("</endToken>");
                            sb.append("<logicalForm>");
                            sb.append(StringEscapeUtils.escapeXml(spannedExpression.getExpression().toString()));
                            sb.append("</logicalForm>");
                            sb.append("</spannedLogicalForm>");
                        }
                        sb.append("</spannedLogicalForms>");

                        // Print out CCG dependency structures for the sentence.
                        sb.append("<ccgDependencies>");
                        for (DependencyStructure dep : parse.getAllDependencies()) {
                            sb.append("<dependency>");
                            sb.append("<predicate>");
                            sb.append(StringEscapeUtils.escapeXml(dep.getHead()));
                            sb.append("</predicate>");
                            sb.append("<predicateIndex>");
                            sb.append(dep.getHeadWordIndex() + 1);
                            sb.append("</predicateIndex>");
                            sb.append("<argumentNum>");
                            sb.append(dep.getArgIndex());
                            sb.append("</argumentNum>");
                            sb.append("<object>");
                            sb.append(StringEscapeUtils.escapeXml(dep.getObject()));
                            sb.append("</object>");
                            sb.append("<objectIndex>");
                            sb.append(dep.getObjectWordIndex() + 1);
                            sb.append("</objectIndex>");
                            sb.append("</dependency>");
                        }
                        sb.append("</ccgDependencies>");

                        sb.append("</sentence>");
                    }
                }
                sb.append("</document>");
                return sb.toString();
            } else {
                return "<document></document>";
            }
        }

        private void buildInstanceXml(CcgParseUtils.MentionRelationInstance extraction,
                CcgParseUtils.ExtractionAugmentedCcgParse augmentedParse, double score, StringBuilder sb) {
            sb.append("<belief src=\"semParse\">");
            sb.append("<pred>");
            sb.append(StringEscapeUtils.escapeXml(extraction.getRelationName().replaceFirst("concept:", "")));
            sb.append("</pred>");
            sb.append("<score>");
            sb.append(score);
            sb.append("</score>");

            List<String> arguments = extraction.getMentionArguments();
            for (int j = 0; j < arguments.size(); j++) {
                sb.append("<arg>");
                sb.append("<role>arg" + j + "</role>");
                sb.append("<text>" + StringEscapeUtils.escapeXml(arguments.get(j)) + "</text>");
                Pair<Integer, Integer> argSpan = augmentedParse.getMentionSpan(arguments.get(j));
                if (argSpan != null) {
                    sb.append("<startToken>");
                    sb.append(argSpan.getLeft() + 1);
                    sb.append("</startToken>");
                    sb.append("<endToken>");
                    sb.append(argSpan.getRight() + 2);
                    sb.append("</endToken>");
                }
                sb.append("</arg>");
            }
            sb.append("</belief>");
        }
    }
}

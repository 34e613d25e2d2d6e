# Stand-in for the TreeTagger tokenizer script; HeidelTime only checks that it exists and
# tokenizes in Java with lib/english-abbreviations.

#!/usr/bin/perl
# Turns a relation spreadsheet saved as TSV into the Theo commands file that OntologyModifierTT
# hands to OntologyModifier; the layout is that of tsv_to_om_category.pl (the relation's own
# columns, such as domain, range and inverse, are slots like any other), whose code this runs.
use FindBin;
do "$FindBin::Bin/tsv_to_om_category.pl";
die $@ if $@;

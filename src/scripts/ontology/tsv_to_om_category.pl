#!/usr/bin/perl
# Turns an ontology spreadsheet saved as TSV into the Theo commands file that OntologyModifierTT
# hands to OntologyModifier:
#
#   tsv_to_om_category.pl <spreadsheet.tsv> <iteration> > edits.om
#
# The first row names the columns: the first column holds the category (or relation) name, each
# other column a slot (generalizations, humanformat, mutexpredicates, domain, range, inverse, ...).
# Each non-empty cell gives one value, or several separated by commas, that the row's predicate
# gets in that slot.  A row whose first cell is empty or starts with '#' is skipped.
use strict;
use warnings;

my $usage = "Usage: $0 <spreadsheet.tsv> <iteration>\n";
if (@ARGV && $ARGV[0] eq '--help') { print $usage; exit 0; }
die $usage unless @ARGV == 2;
my ($file, $iteration) = @ARGV;
open(my $in, '<', $file) or die "$0: $file: $!\n";
my @date = localtime;
my $date = sprintf("%04d/%02d/%02d %02d:%02d:%02d", $date[5] + 1900, $date[4] + 1, @date[3, 2, 1, 0]);

sub xml { my $s = shift; $s =~ s/&/&amp;/g; $s =~ s/</&lt;/g; $s =~ s/>/&gt;/g; return $s; }
sub str { my $s = shift; $s =~ s/([\\"])/\\$1/g; return "\"$s\""; }

my $header = <$in>;
defined $header or die "$0: $file is empty\n";
$header =~ s/\r?\n$//;
my @slots = map { s/^\s+|\s+$//gr } split /\t/, $header, -1;
print "<commands>\n";
while (my $line = <$in>) {
    $line =~ s/\r?\n$//;
    my @cells = map { s/^\s+|\s+$//gr } split /\t/, $line, -1;
    my $pred = lc($cells[0] // '');
    next if $pred eq '' || $pred =~ /^#/;
    for my $i (1 .. $#cells) {
        next if $i > $#slots || $slots[$i] eq '' || $cells[$i] eq '';
        for my $value (grep { $_ ne '' } map { s/^\s+|\s+$//gr } split /,/, $cells[$i]) {
            print "\t<command><name>RTWPutValue</name><entity>", xml($pred), "</entity><slot>", xml($slots[$i]),
                "</slot><value>", xml(str($value)), "</value><entityIsLiteral>false</entityIsLiteral>",
                "<valueIsLiteral>false</valueIsLiteral><source>OntologyModifier</source><agentType>GOLD</agentType>",
                "<date>$date</date><iteration>$iteration</iteration><probability>1.0</probability>",
                "<comment>", xml("from $file"), "</comment></command>\n";
        }
    }
}
print "</commands>\n";

#!/usr/bin/perl
# Runs a main class of this project on its classpath:
#
#   src/scripts/invoke.pl [-XmxN] [-Dname=value ...] <ShortClassName|full.class.Name> args...
#
# -Xmx and -D options before the class name go to the JVM (e.g. -Drtw.log=CPL: log to CPL.log).
# A short name (e.g. DumpTCF, MBLExecutionManager) is looked up among the compiled classes: the
# one class of that name, or, if several share it, the one whose source has a main method.
# The classpath is <project>/target/classes followed by the dependency classpath that
#   mvn dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# writes (run here once if target/classpath.txt is missing).  Setting RTW_CLASSPATH replaces
# the whole classpath.  The program runs in the current directory with its exit status passed on.
use strict;
use warnings;
use File::Basename qw(dirname);
use File::Find;
use Cwd qw(abs_path);

my $root = abs_path(dirname(abs_path($0)) . "/../..");
my @jvm;
while (@ARGV && $ARGV[0] =~ /^-(Xmx|D)\S+$/) { push @jvm, shift @ARGV; }
my $name = shift @ARGV
    or die "Usage: $0 [-XmxN] [-Dname=value ...] <ShortClassName> args...\n";

my $cp = $ENV{RTW_CLASSPATH};
if (!defined $cp) {
    my $cpFile = "$root/target/classpath.txt";
    if (!-e $cpFile) {
        system("cd '$root' && mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2") == 0
            or die "$0: could not write $cpFile\n";
    }
    open(my $fh, '<', $cpFile) or die "$0: $cpFile: $!\n";
    local $/;
    my $deps = <$fh>;
    close $fh;
    $deps =~ s/\s+$//;
    $cp = "$root/target/classes:$deps";
}

my $class = $name;
if ($name !~ /\./) {
    my @found;
    for my $dir (grep { -d $_ } split /:/, $cp) {
        find(sub {
            return unless $_ eq "$name.class";
            (my $c = substr($File::Find::name, length($dir) + 1)) =~ s/\.class$//;
            $c =~ s/\//./g;
            push @found, $c;
        }, $dir);
    }
    if (@found > 1) {
        my @mains = grep { hasMain($_) } @found;
        @found = @mains if @mains;
    }
    die "$0: no compiled class named $name\n" if !@found;
    die "$0: $name is ambiguous: @found\n" if @found > 1;
    $class = $found[0];
}

exec("java", @jvm, "-cp", $cp, $class, @ARGV) or die "$0: cannot run java: $!\n";

sub hasMain {
    my $src = "$root/src/main/java/" . join("/", split(/\./, $_[0])) . ".java";
    open(my $fh, '<', $src) or return 0;
    while (my $line = <$fh>) { return 1 if $line =~ /static\s+void\s+main\s*\(/; }
    return 0;
}

// Stand-in for the OpenEval program's shared settings (OpenEval is not served by any registry).
package OpenEval.Shared;

public class bscFunctions {
    public static class Param {
        public int svmKernelType;
        public void setSVMKernelType(int t) { svmKernelType = t; }
    }
    public static Param gParam = new Param();
}

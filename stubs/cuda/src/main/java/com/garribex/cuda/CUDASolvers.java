package com.garribex.cuda;

/**
 * Stand-in for the GPU device: this build has no CUDA support, so no device is ever found,
 * the GPU solvers stay off and every version query reports that there is no CUDA installed.
 */
public class CUDASolvers {

    /** Whether the GPU solvers are in use; never set, as there is no device. */
    public static boolean useCUDA = false;

    /**
     * Looks for a usable GPU device. There is none in this build.
     *
     * @return false: no device, the solvers run on the CPU
     */
    public static boolean initialize() {
        useCUDA = false;
        return false;
    }

    /** @return the CUDA driver version as major*1000 + minor*10, 0 as no driver is present */
    public int getCUDADriverVersion() {
        return 0;
    }

    /** @return the CUDA runtime version as major*1000 + minor*10, 0 as no runtime is present */
    public int getCUDARuntimeVersion() {
        return 0;
    }
}

/*
 * Declares a fixed table of int identifiers, one per named raw resource, as static final constants
 * inside a nested holder class; nothing here computes or changes them, so callers read them
 * directly, e.g. ResourceIds.RawResources.power_kick.
 */
package unnamed;

/**
 * Final and used only as a namespace: it has no members of its own besides the nested class.
 */
public final class ResourceIds {
    /**
     * The 51 values run from 2131099648 to 2131099698, each one greater than the one above it, in
     * the order the names sort alphabetically, so an entry's number follows from its place in this
     * list.
     */
    public static final class RawResources {
        /**
         * These are compile-time constants, so Java copies the numbers into each class that reads
         * them; a changed value reaches those classes only when they are recompiled.
         */
        public static final int bass_1 = 2131099648;
        public static final int bass_2 = 2131099649;
        public static final int basspiano = 2131099650;
        public static final int city_rush_94_bpm_eisenhauerbeats = 2131099651;
        public static final int down_down_down_122_bpm_eisenhauerbeats = 2131099652;
        public static final int down_down_down_bass_122_bpm_eisenhauerbeats = 2131099653;
        public static final int edm_pitch_snare = 2131099654;
        public static final int edm_trap_bass = 2131099655;
        public static final int edm_trap_hat = 2131099656;
        public static final int edm_trap_hat_2 = 2131099657;
        public static final int edm_trap_kick = 2131099658;
        public static final int edm_trap_perc = 2131099659;
        public static final int edm_trap_pluck_1 = 2131099660;
        public static final int edm_trap_pluck_2 = 2131099661;
        public static final int edm_trap_pluck_3 = 2131099662;
        public static final int fire_ton_drums_77_bpm_eisenhauerbeats = 2131099663;
        public static final int fire_ton_drums_86_bpm_eisenhauerbeats = 2131099664;
        public static final int holla_bass_1_lekoch = 2131099665;
        public static final int hoola_beat_160_bpm_bentefaust = 2131099666;
        public static final int kick_city_rush_eisenhauerbeats = 2131099667;
        public static final int middle_east = 2131099668;
        public static final int middle_east2 = 2131099669;
        public static final int nyc_loop_84_bpm_eisenhauerbeats = 2131099670;
        public static final int power_bass_1 = 2131099671;
        public static final int power_bass_2 = 2131099672;
        public static final int power_blip = 2131099673;
        public static final int power_hat = 2131099674;
        public static final int power_kick = 2131099675;
        public static final int power_open_hat = 2131099676;
        public static final int power_pluck_1 = 2131099677;
        public static final int power_pluck_2 = 2131099678;
        public static final int power_snare = 2131099679;
        public static final int pulp_1 = 2131099680;
        public static final int pulp_2 = 2131099681;
        public static final int sax_1 = 2131099682;
        public static final int sax_2 = 2131099683;
        public static final int simple_bell_loop_metronome_beat = 2131099684;
        public static final int thriller_bass_eisenhauerbeats = 2131099685;
        public static final int trap_hat = 2131099686;
        public static final int trap_hit_1 = 2131099687;
        public static final int trap_hit_2 = 2131099688;
        public static final int trap_hit_3 = 2131099689;
        public static final int trap_kick = 2131099690;
        public static final int trap_snare_1 = 2131099691;
        public static final int trappa_hihat_fasel = 2131099692;
        public static final int trappa_kick_fasel = 2131099693;
        public static final int trumpet_1 = 2131099694;
        public static final int trumpet_2 = 2131099695;
        public static final int voice_1 = 2131099696;
        public static final int voice_2 = 2131099697;
        /**
         * No two constants here share a value, so a lookup by number finds at most one name.
         */
        public static final int voice_3 = 2131099698;

    }
}

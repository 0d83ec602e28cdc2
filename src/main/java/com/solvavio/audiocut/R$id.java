/*
 * Declares 375 named integer constants and nothing else, so nothing here runs except the constant
 * initializers and there is no shared state or call order to respect. Fields appear in ascending
 * order of name and take consecutive values from 0x7f090692 through 0x7f090808, so each value
 * equals the first value plus the field's position in the list. Every field is a static final int
 * with a literal initializer, which makes it a compile-time constant in Java: the number is copied
 * into any class that reads it, so a change here reaches readers only after they are recompiled.
 */
package com.solvavio.audiocut;

/**
 * The class is final, so it cannot be subclassed. It declares no constructor, so Java supplies a
 * public no-argument one, but an instance would carry no fields of its own because every member is
 * static. The dollar sign is an ordinary legal identifier character here, so R$id is a top-level
 * class referred to by exactly that name, not a nested class reached through an enclosing one.
 */
public final class R$id {

    /**
     * This is the first and lowest value, and position arithmetic starts here. Counting this field
     * as k = 0, field k holds 0x7f090692 + k. For example, tv_text_eqaevq is k = 11, and 0x692 +
     * 0xb = 0x69d, which matches its literal. Every value has a top byte of 0x7f, below 0x80, so
     * each literal stays a positive int; a top byte of 0x80 or more would make it negative.
     */
    public static final int tv_text_entpty = 0x7f090692;
    /**
     * Neighbouring fields differ by exactly one, and the run has no gaps, so no two names share a
     * value. Because the values are distinct constants, any subset of them can serve as case
     * labels in one switch statement without a duplicate-label compile error.
     */
    public static final int tv_text_enzylf = 0x7f090693;
    public static final int tv_text_eoaywo = 0x7f090694;
    public static final int tv_text_eobybp = 0x7f090695;
    public static final int tv_text_eofeps = 0x7f090696;
    public static final int tv_text_eovkcc = 0x7f090697;
    public static final int tv_text_epbbin = 0x7f090698;
    public static final int tv_text_epbytd = 0x7f090699;
    public static final int tv_text_ephlqb = 0x7f09069a;
    public static final int tv_text_epkfzr = 0x7f09069b;
    public static final int tv_text_eplnwh = 0x7f09069c;
    public static final int tv_text_eqaevq = 0x7f09069d;
    public static final int tv_text_eqhaac = 0x7f09069e;
    public static final int tv_text_eqhkpz = 0x7f09069f;
    /**
     * Name order compares character by character. In erktuh, ermzoh and errlxf the first two
     * characters match, and the third letters k, m and r decide the order. Each of these names
     * still gets the next value up.
     */
    public static final int tv_text_eqkvfc = 0x7f0906a0;
    public static final int tv_text_erktuh = 0x7f0906a1;
    public static final int tv_text_ermzoh = 0x7f0906a2;
    public static final int tv_text_errlxf = 0x7f0906a3;
    public static final int tv_text_erxubp = 0x7f0906a4;
    public static final int tv_text_esaqqt = 0x7f0906a5;
    public static final int tv_text_escczu = 0x7f0906a6;
    public static final int tv_text_esdwvo = 0x7f0906a7;
    public static final int tv_text_esfiil = 0x7f0906a8;
    public static final int tv_text_esmudy = 0x7f0906a9;
    public static final int tv_text_estgmh = 0x7f0906aa;
    public static final int tv_text_eswhdp = 0x7f0906ab;
    public static final int tv_text_eszium = 0x7f0906ac;
    public static final int tv_text_etbyuv = 0x7f0906ad;
    public static final int tv_text_eudjuo = 0x7f0906ae;
    public static final int tv_text_euihpm = 0x7f0906af;
    public static final int tv_text_euwdlz = 0x7f0906b0;
    public static final int tv_text_evidtf = 0x7f0906b1;
    public static final int tv_text_evlmnw = 0x7f0906b2;
    public static final int tv_text_evpwsj = 0x7f0906b3;
    public static final int tv_text_evzcde = 0x7f0906b4;
    public static final int tv_text_ewpvky = 0x7f0906b5;
    public static final int tv_text_ewskbw = 0x7f0906b6;
    public static final int tv_text_exajlx = 0x7f0906b7;
    public static final int tv_text_exzrfh = 0x7f0906b8;
    public static final int tv_text_eyhean = 0x7f0906b9;
    public static final int tv_text_eyrciw = 0x7f0906ba;
    public static final int tv_text_eytccy = 0x7f0906bb;
    public static final int tv_text_ezeide = 0x7f0906bc;
    public static final int tv_text_ezwphd = 0x7f0906bd;
    public static final int tv_text_ezxgqk = 0x7f0906be;
    /**
     * The order holds across a change of first letter after the shared prefix. The last e-name,
     * tv_text_ezxgqk, holds 0x7f0906be and the first f-name holds the next value, 0x7f0906bf. So
     * sorting by name and sorting by value give the same sequence.
     */
    public static final int tv_text_facgez = 0x7f0906bf;
    public static final int tv_text_fadmlw = 0x7f0906c0;
    public static final int tv_text_fagqjw = 0x7f0906c1;
    public static final int tv_text_fahlis = 0x7f0906c2;
    public static final int tv_text_fapvrd = 0x7f0906c3;
    public static final int tv_text_fasfbz = 0x7f0906c4;
    public static final int tv_text_fbbedc = 0x7f0906c5;
    public static final int tv_text_fbtcxz = 0x7f0906c6;
    public static final int tv_text_fbvftw = 0x7f0906c7;
    public static final int tv_text_fcgdyb = 0x7f0906c8;
    public static final int tv_text_fctyoz = 0x7f0906c9;
    public static final int tv_text_fcxixv = 0x7f0906ca;
    public static final int tv_text_fcykuw = 0x7f0906cb;
    public static final int tv_text_fdvirj = 0x7f0906cc;
    public static final int tv_text_fdwyzx = 0x7f0906cd;
    public static final int tv_text_fdywgk = 0x7f0906ce;
    public static final int tv_text_fenens = 0x7f0906cf;
    public static final int tv_text_fezcba = 0x7f0906d0;
    public static final int tv_text_fffrwz = 0x7f0906d1;
    public static final int tv_text_fflopr = 0x7f0906d2;
    public static final int tv_text_ffpauj = 0x7f0906d3;
    public static final int tv_text_ffxbsc = 0x7f0906d4;
    public static final int tv_text_fgbfzy = 0x7f0906d5;
    public static final int tv_text_fgctcv = 0x7f0906d6;
    public static final int tv_text_fgpghg = 0x7f0906d7;
    public static final int tv_text_fgqind = 0x7f0906d8;
    public static final int tv_text_fhajes = 0x7f0906d9;
    public static final int tv_text_fhfspu = 0x7f0906da;
    public static final int tv_text_fhgjfs = 0x7f0906db;
    public static final int tv_text_fhohzb = 0x7f0906dc;
    public static final int tv_text_fhqjly = 0x7f0906dd;
    public static final int tv_text_fhtjnb = 0x7f0906de;
    public static final int tv_text_fhwinh = 0x7f0906df;
    public static final int tv_text_fhxyag = 0x7f0906e0;
    public static final int tv_text_fhznkt = 0x7f0906e1;
    public static final int tv_text_fijusf = 0x7f0906e2;
    public static final int tv_text_fikrzd = 0x7f0906e3;
    public static final int tv_text_fjjtbm = 0x7f0906e4;
    public static final int tv_text_fjmuqb = 0x7f0906e5;
    public static final int tv_text_fjvcrv = 0x7f0906e6;
    public static final int tv_text_fjzloa = 0x7f0906e7;
    public static final int tv_text_fkjcze = 0x7f0906e8;
    public static final int tv_text_fklggf = 0x7f0906e9;
    public static final int tv_text_fkxzjk = 0x7f0906ea;
    public static final int tv_text_flcoxh = 0x7f0906eb;
    public static final int tv_text_flequb = 0x7f0906ec;
    public static final int tv_text_flokje = 0x7f0906ed;
    public static final int tv_text_flspph = 0x7f0906ee;
    public static final int tv_text_flwctg = 0x7f0906ef;
    public static final int tv_text_flzchj = 0x7f0906f0;
    public static final int tv_text_fmhyyf = 0x7f0906f1;
    public static final int tv_text_fmnjli = 0x7f0906f2;
    public static final int tv_text_fmpxne = 0x7f0906f3;
    public static final int tv_text_fmscje = 0x7f0906f4;
    public static final int tv_text_fmujls = 0x7f0906f5;
    public static final int tv_text_fmvqas = 0x7f0906f6;
    public static final int tv_text_fmwxuc = 0x7f0906f7;
    public static final int tv_text_fnbprt = 0x7f0906f8;
    public static final int tv_text_fnprzv = 0x7f0906f9;
    public static final int tv_text_fnzhnf = 0x7f0906fa;
    public static final int tv_text_focnpd = 0x7f0906fb;
    public static final int tv_text_foitxt = 0x7f0906fc;
    public static final int tv_text_fokjhx = 0x7f0906fd;
    public static final int tv_text_fommao = 0x7f0906fe;
    public static final int tv_text_foskvs = 0x7f0906ff;
    /**
     * The low byte goes from 0xff to 0x00 here while the byte above it goes from 0x06 to 0x07. As
     * plain integers this is still a step of one (0x7f0906ff + 1 = 0x7f090700), so the position
     * formula needs no adjustment at this boundary. This field is k = 110, and 0x692 + 0x6e =
     * 0x700.
     */
    public static final int tv_text_fpkpcf = 0x7f090700;
    public static final int tv_text_fpnsbw = 0x7f090701;
    public static final int tv_text_fptwso = 0x7f090702;
    public static final int tv_text_frkpid = 0x7f090703;
    public static final int tv_text_frkyyg = 0x7f090704;
    public static final int tv_text_frodtx = 0x7f090705;
    public static final int tv_text_frvljg = 0x7f090706;
    public static final int tv_text_fsfuom = 0x7f090707;
    public static final int tv_text_fsszxz = 0x7f090708;
    public static final int tv_text_fsvasg = 0x7f090709;
    public static final int tv_text_fsxmif = 0x7f09070a;
    public static final int tv_text_fszchj = 0x7f09070b;
    public static final int tv_text_ftectf = 0x7f09070c;
    public static final int tv_text_ftfjnr = 0x7f09070d;
    public static final int tv_text_ftkyqt = 0x7f09070e;
    public static final int tv_text_ftuigu = 0x7f09070f;
    public static final int tv_text_ftzjwg = 0x7f090710;
    public static final int tv_text_fucvtm = 0x7f090711;
    public static final int tv_text_fufqbw = 0x7f090712;
    public static final int tv_text_fujzuh = 0x7f090713;
    public static final int tv_text_fuupgr = 0x7f090714;
    public static final int tv_text_fvaaou = 0x7f090715;
    public static final int tv_text_fwaunl = 0x7f090716;
    public static final int tv_text_fwuucd = 0x7f090717;
    public static final int tv_text_fwyaiu = 0x7f090718;
    public static final int tv_text_fwyewq = 0x7f090719;
    public static final int tv_text_fxcuyv = 0x7f09071a;
    public static final int tv_text_fxdqoi = 0x7f09071b;
    public static final int tv_text_fxdytu = 0x7f09071c;
    public static final int tv_text_fxsgmc = 0x7f09071d;
    public static final int tv_text_fxxsgq = 0x7f09071e;
    /**
     * fxypjf comes before fxyptn because they first differ at the sixth character, where j sorts
     * before t. Both share the prefix fxyp with no other name, so their values are adjacent: 0x71f
     * and 0x720.
     */
    public static final int tv_text_fxypjf = 0x7f09071f;
    public static final int tv_text_fxyptn = 0x7f090720;
    public static final int tv_text_fygxbv = 0x7f090721;
    public static final int tv_text_fyiouw = 0x7f090722;
    public static final int tv_text_fytiak = 0x7f090723;
    public static final int tv_text_fywqjy = 0x7f090724;
    public static final int tv_text_fzadbz = 0x7f090725;
    public static final int tv_text_fznvwc = 0x7f090726;
    public static final int tv_text_fzsqhz = 0x7f090727;
    /**
     * This is the first g-name. It is k = 150 (0x96), and 0x692 + 0x96 = 0x728, which matches the
     * literal. The check confirms that no value was skipped anywhere across the e and f names.
     */
    public static final int tv_text_gaavox = 0x7f090728;
    public static final int tv_text_gaighi = 0x7f090729;
    public static final int tv_text_galamb = 0x7f09072a;
    public static final int tv_text_gaqald = 0x7f09072b;
    public static final int tv_text_gaxwsg = 0x7f09072c;
    public static final int tv_text_gbakei = 0x7f09072d;
    public static final int tv_text_gblgig = 0x7f09072e;
    public static final int tv_text_gbppyr = 0x7f09072f;
    public static final int tv_text_gbqwts = 0x7f090730;
    public static final int tv_text_gcbayl = 0x7f090731;
    public static final int tv_text_gcbchg = 0x7f090732;
    public static final int tv_text_gcikjl = 0x7f090733;
    public static final int tv_text_gcjvoz = 0x7f090734;
    public static final int tv_text_gckvid = 0x7f090735;
    public static final int tv_text_gclaht = 0x7f090736;
    public static final int tv_text_gczpqo = 0x7f090737;
    public static final int tv_text_gdbpsm = 0x7f090738;
    public static final int tv_text_gdcpkv = 0x7f090739;
    public static final int tv_text_gdfnal = 0x7f09073a;
    public static final int tv_text_gdkqxo = 0x7f09073b;
    public static final int tv_text_gdowda = 0x7f09073c;
    public static final int tv_text_gdtfut = 0x7f09073d;
    public static final int tv_text_gdyqdj = 0x7f09073e;
    public static final int tv_text_geeqaf = 0x7f09073f;
    public static final int tv_text_gefwvk = 0x7f090740;
    public static final int tv_text_gemyfj = 0x7f090741;
    public static final int tv_text_geoxjb = 0x7f090742;
    public static final int tv_text_geqxtb = 0x7f090743;
    public static final int tv_text_gfdmkw = 0x7f090744;
    public static final int tv_text_gffegg = 0x7f090745;
    public static final int tv_text_gfkyrq = 0x7f090746;
    public static final int tv_text_gfoeue = 0x7f090747;
    public static final int tv_text_gfqmvi = 0x7f090748;
    public static final int tv_text_ggclgu = 0x7f090749;
    public static final int tv_text_ggjujg = 0x7f09074a;
    public static final int tv_text_ggwhmc = 0x7f09074b;
    public static final int tv_text_ghamwf = 0x7f09074c;
    public static final int tv_text_gherso = 0x7f09074d;
    public static final int tv_text_ghfmwn = 0x7f09074e;
    public static final int tv_text_ghhail = 0x7f09074f;
    public static final int tv_text_ghikhv = 0x7f090750;
    public static final int tv_text_ghrfsw = 0x7f090751;
    public static final int tv_text_ghvrjc = 0x7f090752;
    public static final int tv_text_giimrx = 0x7f090753;
    public static final int tv_text_ginmlc = 0x7f090754;
    public static final int tv_text_gisggr = 0x7f090755;
    public static final int tv_text_gjmcuf = 0x7f090756;
    public static final int tv_text_gkzkat = 0x7f090757;
    public static final int tv_text_gldljj = 0x7f090758;
    public static final int tv_text_glenbe = 0x7f090759;
    public static final int tv_text_glfpyo = 0x7f09075a;
    public static final int tv_text_glghqq = 0x7f09075b;
    public static final int tv_text_glvkll = 0x7f09075c;
    public static final int tv_text_gmaati = 0x7f09075d;
    public static final int tv_text_gmertq = 0x7f09075e;
    public static final int tv_text_gnlbiu = 0x7f09075f;
    public static final int tv_text_goegfy = 0x7f090760;
    public static final int tv_text_goeiof = 0x7f090761;
    public static final int tv_text_gomvzi = 0x7f090762;
    public static final int tv_text_goprmz = 0x7f090763;
    public static final int tv_text_gorhaf = 0x7f090764;
    public static final int tv_text_gpatmk = 0x7f090765;
    public static final int tv_text_gpfzuw = 0x7f090766;
    public static final int tv_text_gpukwr = 0x7f090767;
    public static final int tv_text_gpwnjt = 0x7f090768;
    public static final int tv_text_gqpdod = 0x7f090769;
    public static final int tv_text_gqsfcr = 0x7f09076a;
    public static final int tv_text_gqtrml = 0x7f09076b;
    public static final int tv_text_grdeuw = 0x7f09076c;
    public static final int tv_text_gryqhp = 0x7f09076d;
    public static final int tv_text_gsfrhc = 0x7f09076e;
    public static final int tv_text_gthmtm = 0x7f09076f;
    public static final int tv_text_gtjdmu = 0x7f090770;
    public static final int tv_text_gtotei = 0x7f090771;
    public static final int tv_text_gtrjgt = 0x7f090772;
    public static final int tv_text_gtummd = 0x7f090773;
    public static final int tv_text_gtxguw = 0x7f090774;
    public static final int tv_text_gugzqj = 0x7f090775;
    public static final int tv_text_guhvvg = 0x7f090776;
    public static final int tv_text_guiayf = 0x7f090777;
    public static final int tv_text_guizbu = 0x7f090778;
    public static final int tv_text_gulkic = 0x7f090779;
    public static final int tv_text_guvjro = 0x7f09077a;
    public static final int tv_text_gvhnbw = 0x7f09077b;
    public static final int tv_text_gvoysk = 0x7f09077c;
    public static final int tv_text_gvtkoc = 0x7f09077d;
    public static final int tv_text_gvuifs = 0x7f09077e;
    public static final int tv_text_gwcaui = 0x7f09077f;
    public static final int tv_text_gwjxnv = 0x7f090780;
    public static final int tv_text_gwpgct = 0x7f090781;
    public static final int tv_text_gwqtto = 0x7f090782;
    public static final int tv_text_gwugso = 0x7f090783;
    public static final int tv_text_gwvimt = 0x7f090784;
    public static final int tv_text_gwvyrv = 0x7f090785;
    public static final int tv_text_gxgdqc = 0x7f090786;
    public static final int tv_text_gxmotq = 0x7f090787;
    public static final int tv_text_gxntrg = 0x7f090788;
    public static final int tv_text_gxwvjz = 0x7f090789;
    public static final int tv_text_gycsbz = 0x7f09078a;
    public static final int tv_text_gykvnl = 0x7f09078b;
    public static final int tv_text_gyoays = 0x7f09078c;
    public static final int tv_text_gypiwe = 0x7f09078d;
    public static final int tv_text_gyzmmw = 0x7f09078e;
    public static final int tv_text_gzaarx = 0x7f09078f;
    public static final int tv_text_gzhaaj = 0x7f090790;
    /**
     * This is the first h-name. It is k = 255 (0xff), and 0x692 + 0xff = 0x791. A mismatch at a
     * check point like this would mean a name was added or removed above without the following
     * values being shifted.
     */
    public static final int tv_text_hatvzx = 0x7f090791;
    public static final int tv_text_haxsfv = 0x7f090792;
    public static final int tv_text_hbjtwe = 0x7f090793;
    public static final int tv_text_hbwggw = 0x7f090794;
    public static final int tv_text_hbxwvc = 0x7f090795;
    public static final int tv_text_hcesog = 0x7f090796;
    public static final int tv_text_hcgies = 0x7f090797;
    public static final int tv_text_hckwuk = 0x7f090798;
    public static final int tv_text_hcnbns = 0x7f090799;
    public static final int tv_text_hdcbct = 0x7f09079a;
    public static final int tv_text_hdotzg = 0x7f09079b;
    public static final int tv_text_hdvvds = 0x7f09079c;
    public static final int tv_text_hebyrn = 0x7f09079d;
    public static final int tv_text_hedfyi = 0x7f09079e;
    public static final int tv_text_hefbkm = 0x7f09079f;
    public static final int tv_text_hesjsg = 0x7f0907a0;
    public static final int tv_text_heszxn = 0x7f0907a1;
    public static final int tv_text_hevjpj = 0x7f0907a2;
    public static final int tv_text_hfcrdm = 0x7f0907a3;
    public static final int tv_text_hgahte = 0x7f0907a4;
    public static final int tv_text_hgjsje = 0x7f0907a5;
    public static final int tv_text_hgurqy = 0x7f0907a6;
    public static final int tv_text_hgwvml = 0x7f0907a7;
    public static final int tv_text_hhbvuj = 0x7f0907a8;
    public static final int tv_text_hhokul = 0x7f0907a9;
    public static final int tv_text_hhpoeh = 0x7f0907aa;
    public static final int tv_text_hhtjnf = 0x7f0907ab;
    public static final int tv_text_hhwlfs = 0x7f0907ac;
    public static final int tv_text_hhwxhr = 0x7f0907ad;
    public static final int tv_text_himcmj = 0x7f0907ae;
    public static final int tv_text_hipvug = 0x7f0907af;
    public static final int tv_text_hizrnv = 0x7f0907b0;
    public static final int tv_text_hjcehz = 0x7f0907b1;
    public static final int tv_text_hjiekz = 0x7f0907b2;
    public static final int tv_text_hjlapq = 0x7f0907b3;
    public static final int tv_text_hjnewz = 0x7f0907b4;
    public static final int tv_text_hjngpz = 0x7f0907b5;
    public static final int tv_text_hjnlfe = 0x7f0907b6;
    public static final int tv_text_hjowhs = 0x7f0907b7;
    public static final int tv_text_hjryml = 0x7f0907b8;
    public static final int tv_text_hjyjzl = 0x7f0907b9;
    public static final int tv_text_hkpkga = 0x7f0907ba;
    public static final int tv_text_hlxpjx = 0x7f0907bb;
    /**
     * hlxpjx and hlxtbm share the prefix hlx and are ordered by their fourth letters, p before t.
     * They take 0x7bb and 0x7bc respectively.
     */
    public static final int tv_text_hlxtbm = 0x7f0907bc;
    public static final int tv_text_hmbrbm = 0x7f0907bd;
    public static final int tv_text_hmdvtt = 0x7f0907be;
    public static final int tv_text_hmeyyh = 0x7f0907bf;
    public static final int tv_text_hmlfrk = 0x7f0907c0;
    public static final int tv_text_hmogfn = 0x7f0907c1;
    public static final int tv_text_hmtzzh = 0x7f0907c2;
    public static final int tv_text_hmygjk = 0x7f0907c3;
    public static final int tv_text_hnjpjr = 0x7f0907c4;
    public static final int tv_text_hnogvy = 0x7f0907c5;
    public static final int tv_text_hnvrce = 0x7f0907c6;
    public static final int tv_text_hnyzab = 0x7f0907c7;
    public static final int tv_text_hnzhus = 0x7f0907c8;
    public static final int tv_text_hocrrm = 0x7f0907c9;
    public static final int tv_text_hpdjsz = 0x7f0907ca;
    public static final int tv_text_hpenlj = 0x7f0907cb;
    public static final int tv_text_hpeuww = 0x7f0907cc;
    public static final int tv_text_hpmklm = 0x7f0907cd;
    public static final int tv_text_hqfzaw = 0x7f0907ce;
    public static final int tv_text_hqpdgi = 0x7f0907cf;
    public static final int tv_text_hqpwsl = 0x7f0907d0;
    public static final int tv_text_hqqdfj = 0x7f0907d1;
    public static final int tv_text_hqztlr = 0x7f0907d2;
    public static final int tv_text_hrhqtg = 0x7f0907d3;
    public static final int tv_text_hriuye = 0x7f0907d4;
    public static final int tv_text_hrpkiv = 0x7f0907d5;
    public static final int tv_text_hswsuj = 0x7f0907d6;
    public static final int tv_text_htjlxk = 0x7f0907d7;
    public static final int tv_text_htuxhc = 0x7f0907d8;
    public static final int tv_text_huecnc = 0x7f0907d9;
    public static final int tv_text_huhjxe = 0x7f0907da;
    public static final int tv_text_hunvuj = 0x7f0907db;
    public static final int tv_text_huvpuo = 0x7f0907dc;
    public static final int tv_text_hvekdk = 0x7f0907dd;
    public static final int tv_text_hvighm = 0x7f0907de;
    public static final int tv_text_hvxflr = 0x7f0907df;
    public static final int tv_text_hvxmkd = 0x7f0907e0;
    public static final int tv_text_hvyvbj = 0x7f0907e1;
    public static final int tv_text_hwenfe = 0x7f0907e2;
    public static final int tv_text_hwjlsh = 0x7f0907e3;
    public static final int tv_text_hwnngq = 0x7f0907e4;
    public static final int tv_text_hwtuvf = 0x7f0907e5;
    public static final int tv_text_hwuxgz = 0x7f0907e6;
    public static final int tv_text_hxkxgl = 0x7f0907e7;
    public static final int tv_text_hxorgx = 0x7f0907e8;
    public static final int tv_text_hxrzkc = 0x7f0907e9;
    public static final int tv_text_hxsevg = 0x7f0907ea;
    public static final int tv_text_hxtcya = 0x7f0907eb;
    public static final int tv_text_hxuymd = 0x7f0907ec;
    public static final int tv_text_hyevcd = 0x7f0907ed;
    public static final int tv_text_hyovvf = 0x7f0907ee;
    public static final int tv_text_hyycvv = 0x7f0907ef;
    public static final int tv_text_hyzofb = 0x7f0907f0;
    public static final int tv_text_hyzsva = 0x7f0907f1;
    public static final int tv_text_hzophh = 0x7f0907f2;
    /**
     * This is the first i-name. It is k = 353 (0x161), and 0x692 + 0x161 = 0x7f3.
     */
    public static final int tv_text_iarjhr = 0x7f0907f3;
    public static final int tv_text_iawvru = 0x7f0907f4;
    public static final int tv_text_ibblhx = 0x7f0907f5;
    public static final int tv_text_ibixkn = 0x7f0907f6;
    public static final int tv_text_ibumgm = 0x7f0907f7;
    public static final int tv_text_ibvxkz = 0x7f0907f8;
    public static final int tv_text_icksat = 0x7f0907f9;
    public static final int tv_text_idluxe = 0x7f0907fa;
    public static final int tv_text_idmsaw = 0x7f0907fb;
    public static final int tv_text_idsqnm = 0x7f0907fc;
    public static final int tv_text_idthpa = 0x7f0907fd;
    public static final int tv_text_iduibp = 0x7f0907fe;
    public static final int tv_text_iecfml = 0x7f0907ff;
    /**
     * The low byte wraps from 0xff to 0x00 a second time, and the third byte moves from 0x07 to
     * 0x08. This field is k = 366 (0x16e), and 0x692 + 0x16e = 0x800, so the run is still
     * unbroken.
     */
    public static final int tv_text_iexiai = 0x7f090800;
    public static final int tv_text_ifehaz = 0x7f090801;
    public static final int tv_text_iffyqj = 0x7f090802;
    public static final int tv_text_ifovne = 0x7f090803;
    public static final int tv_text_ifvjjo = 0x7f090804;
    public static final int tv_text_ifymqk = 0x7f090805;
    public static final int tv_text_ighhau = 0x7f090806;
    public static final int tv_text_ihcjto = 0x7f090807;
    /**
     * This is the last and highest value. It is k = 374, and 0x692 + 0x176 = 0x808, so the list
     * holds 375 fields with no gaps or repeats. Keeping both the name order and the gap-free run
     * means a name inserted in the middle pushes every later value up by one. Classes compiled
     * against the earlier numbers keep their inlined copies until they are rebuilt.
     */
    public static final int tv_text_ihnldi = 0x7f090808;
}

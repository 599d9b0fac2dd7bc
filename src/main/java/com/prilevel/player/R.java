package com.prilevel.player;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060041;
        public static int sort_popup_text = 0x7f060060;

        private color() {}
    }

    public static final class dimen {
        public static int channel_item_spacing = 0x7f070053;
        public static int group_item_spacing = 0x7f070083;
        public static int live_channel_text_size = 0x7f07008e;
        public static int live_preview_height = 0x7f07008f;
        public static int live_preview_title_size = 0x7f070090;
        public static int live_root_padding_start = 0x7f070091;
        public static int live_search_height = 0x7f070092;
        public static int live_search_text_size = 0x7f070093;
        public static int live_search_width = 0x7f070094;
        public static int live_tab_text_size = 0x7f070095;
        public static int live_topbar_height = 0x7f070096;
        public static int movie_poster_height = 0x7f070097;
        public static int player_bottom_margin = 0x7f0700a7;
        public static int player_bottom_padding = 0x7f0700a8;
        public static int player_btn_big_size = 0x7f0700a9;
        public static int player_btn_size = 0x7f0700aa;
        public static int player_center_btn_margin_side = 0x7f0700ab;
        public static int player_control_margin_left = 0x7f0700ac;
        public static int player_control_padding_h = 0x7f0700ad;
        public static int player_control_padding_v = 0x7f0700ae;
        public static int player_control_text = 0x7f0700af;
        public static int player_episode_btn = 0x7f0700b0;
        public static int player_episode_spacing = 0x7f0700b1;
        public static int player_episodes_padding_bottom = 0x7f0700b2;
        public static int player_episodes_padding_top = 0x7f0700b3;
        public static int player_error_btn_margin_top = 0x7f0700b4;
        public static int player_error_icon_size = 0x7f0700b5;
        public static int player_error_padding = 0x7f0700b6;
        public static int player_error_text_margin_top = 0x7f0700b7;
        public static int player_error_text_size = 0x7f0700b8;
        public static int player_jump_height = 0x7f0700b9;
        public static int player_jump_icon = 0x7f0700ba;
        public static int player_jump_text_margin_start = 0x7f0700bb;
        public static int player_jump_text_size = 0x7f0700bc;
        public static int player_jump_width = 0x7f0700bd;
        public static int player_seek_margin = 0x7f0700be;
        public static int player_seek_padding = 0x7f0700bf;
        public static int player_side_padding = 0x7f0700c0;
        public static int player_time_text = 0x7f0700c1;
        public static int player_title_margin_start = 0x7f0700c2;
        public static int player_title_text = 0x7f0700c3;
        public static int player_top_padding = 0x7f0700c4;
        public static int player_topbar_side_padding = 0x7f0700c5;
        public static int poster_height = 0x7f0700c6;
        public static int poster_width = 0x7f0700c7;
        public static int rating_star_size = 0x7f0700cf;
        public static int star_height = 0x7f0700d0;
        public static int star_width = 0x7f0700d1;
        public static int text_search_size = 0x7f0700d2;

        private dimen() {}
    }

    public static final class drawable {
        public static int baseline_arrow_back_24 = 0x7f08004f;
        public static int bg_dialog_button_ibo = 0x7f080050;
        public static int bg_dialog_ibo = 0x7f080051;
        public static int bg_fav_focus = 0x7f080052;
        public static int bg_focus_gold = 0x7f080053;
        public static int bg_item_state = 0x7f080054;
        public static int bg_panel_glass = 0x7f080055;
        public static int bg_red_circle = 0x7f080056;
        public static int bg_search_rounded = 0x7f080057;
        public static int bg_seek_focus = 0x7f080058;
        public static int bg_sort_popup = 0x7f080059;
        public static int bg_tv_focus = 0x7f08005a;
        public static int btn_details_bg = 0x7f08005f;
        public static int btn_details_bg_secondary = 0x7f080060;
        public static int btn_tv_focus = 0x7f080065;
        public static int episode_progress_drawable = 0x7f080066;
        public static int ic_back = 0x7f0800b7;
        public static int ic_favorite = 0x7f0800be;
        public static int ic_favorite_border = 0x7f0800bf;
        public static int ic_favorite_filled = 0x7f0800c0;
        public static int ic_home = 0x7f0800c1;
        public static int ic_movie_placeholder = 0x7f0800c2;
        public static int ic_skip_next = 0x7f0800c3;
        public static int ic_skip_previous = 0x7f0800c4;
        public static int ic_star_empty = 0x7f0800c5;
        public static int ic_star_full = 0x7f0800c6;
        public static int ic_star_half = 0x7f0800c7;
        public static int ic_star_small = 0x7f0800c8;
        public static int ic_tv_placeholder = 0x7f0800c9;
        public static int img = 0x7f0800ca;
        public static int img_1 = 0x7f0800cb;
        public static int img_2 = 0x7f0800cc;
        public static int launch_background = 0x7f0800cd;
        public static int logo = 0x7f0800ce;
        public static int player_round_btn_big = 0x7f0800dc;
        public static int player_round_btn_small = 0x7f0800dd;
        public static int player_speed_bg = 0x7f0800de;
        public static int tv_banner = 0x7f0800e3;

        private drawable() {}
    }

    public static final class id {
        public static int aspectBtn = 0x7f0a0043;
        public static int bgDim = 0x7f0a0046;
        public static int bgDimMovies = 0x7f0a0047;
        public static int bgImage = 0x7f0a0048;
        public static int bgImageMovies = 0x7f0a0049;
        public static int boostLabel = 0x7f0a004b;
        public static int bottomBar = 0x7f0a004d;
        public static int btnBack = 0x7f0a0054;
        public static int btnCancel = 0x7f0a0055;
        public static int btnChannelNext = 0x7f0a0056;
        public static int btnChannelPrev = 0x7f0a0057;
        public static int btnFav = 0x7f0a0058;
        public static int btnForward10 = 0x7f0a0059;
        public static int btnFullscreenBack = 0x7f0a005a;
        public static int btnHome = 0x7f0a005b;
        public static int btnOk = 0x7f0a005c;
        public static int btnPlayPause = 0x7f0a005d;
        public static int btnReplay10 = 0x7f0a005e;
        public static int btnRetry = 0x7f0a005f;
        public static int btnStopLiveCenter = 0x7f0a0060;
        public static int btnToggleEpisodes = 0x7f0a0061;
        public static int channelRoot = 0x7f0a0066;
        public static int channelsPanel = 0x7f0a0067;
        public static int controlsOverlay = 0x7f0a006e;
        public static int currentGroupTitle = 0x7f0a006f;
        public static int currentTime = 0x7f0a0070;
        public static int detailsAddedDate = 0x7f0a0075;
        public static int detailsBackdrop = 0x7f0a0076;
        public static int detailsError = 0x7f0a0077;
        public static int detailsFavBtn = 0x7f0a0078;
        public static int detailsMeta = 0x7f0a0079;
        public static int detailsOverview = 0x7f0a007a;
        public static int detailsPlayBtn = 0x7f0a007b;
        public static int detailsPoster = 0x7f0a007c;
        public static int detailsProgress = 0x7f0a007d;
        public static int detailsRating = 0x7f0a007e;
        public static int detailsResumeBtn = 0x7f0a007f;
        public static int detailsRoot = 0x7f0a0080;
        public static int detailsScroll = 0x7f0a0081;
        public static int detailsStar1 = 0x7f0a0082;
        public static int detailsStar2 = 0x7f0a0083;
        public static int detailsStar3 = 0x7f0a0084;
        public static int detailsStar4 = 0x7f0a0085;
        public static int detailsStar5 = 0x7f0a0086;
        public static int detailsStarsContainer = 0x7f0a0087;
        public static int detailsTitle = 0x7f0a0088;
        public static int detailsTrailerBtn = 0x7f0a0089;
        public static int dialogMessage = 0x7f0a008a;
        public static int dialogTitle = 0x7f0a008b;
        public static int episodeProgress = 0x7f0a0092;
        public static int episodeRoot = 0x7f0a0093;
        public static int episodeTitle = 0x7f0a0094;
        public static int episodesBar = 0x7f0a0095;
        public static int episodesContainer = 0x7f0a0096;
        public static int episodesRecycler = 0x7f0a0097;
        public static int episodesScroll = 0x7f0a0098;
        public static int episodesTitle = 0x7f0a0099;
        public static int errorLayer = 0x7f0a009a;
        public static int errorText = 0x7f0a009b;
        public static int etSearch = 0x7f0a009c;
        public static int groupCount = 0x7f0a00d9;
        public static int groupRoot = 0x7f0a00da;
        public static int groupTitle = 0x7f0a00db;
        public static int groupsPanel = 0x7f0a00dd;
        public static int iboBetaText = 0x7f0a00e1;
        public static int iboBranding = 0x7f0a00e2;
        public static int iboLogo = 0x7f0a00e3;
        public static int ivLogo = 0x7f0a00ed;
        public static int ivPoster = 0x7f0a00ee;
        public static int liveBar = 0x7f0a00f3;
        public static int liveBarLine = 0x7f0a00f4;
        public static int liveDot = 0x7f0a00f5;
        public static int liveLabelContainer = 0x7f0a00f6;
        public static int liveText = 0x7f0a00f7;
        public static int movieFavBtn = 0x7f0a00fe;
        public static int movieItemRoot = 0x7f0a00ff;
        public static int moviePoster = 0x7f0a0100;
        public static int movieRating = 0x7f0a0101;
        public static int movieTitle = 0x7f0a0102;
        public static int moviesError = 0x7f0a0103;
        public static int moviesGridRecycler = 0x7f0a0104;
        public static int moviesGroupsPanel = 0x7f0a0105;
        public static int moviesGroupsRecycler = 0x7f0a0106;
        public static int moviesGroupsTitle = 0x7f0a0107;
        public static int moviesHeaderRow = 0x7f0a0108;
        public static int moviesProgress = 0x7f0a0109;
        public static int moviesRightPanel = 0x7f0a010a;
        public static int moviesSearchEdit = 0x7f0a010b;
        public static int moviesSortBtn = 0x7f0a010c;
        public static int nonFullscreenContent = 0x7f0a010f;
        public static int nonFullscreenMoviesContent = 0x7f0a0110;
        public static int panelsRoot = 0x7f0a0119;
        public static int playerView = 0x7f0a011c;
        public static int previewContainer = 0x7f0a0121;
        public static int previewInfoBar = 0x7f0a0122;
        public static int previewPlaceholder = 0x7f0a0123;
        public static int previewPlayerView = 0x7f0a0124;
        public static int previewRoot = 0x7f0a0125;
        public static int previewTitle = 0x7f0a0126;
        public static int progressLoading = 0x7f0a0127;
        public static int ratingContainer = 0x7f0a012b;
        public static int ratingStar = 0x7f0a012c;
        public static int rootMovies = 0x7f0a0131;
        public static int rootView = 0x7f0a0132;
        public static int rvChannels = 0x7f0a0134;
        public static int rvGroups = 0x7f0a0135;
        public static int seasonTitle = 0x7f0a0146;
        public static int seasonsRecycler = 0x7f0a0147;
        public static int seekBar = 0x7f0a0148;
        public static int seekFocusBox = 0x7f0a0149;
        public static int seriesBackdrop = 0x7f0a014d;
        public static int seriesEpisodesRoot = 0x7f0a014e;
        public static int speedBtn = 0x7f0a0155;
        public static int subtitleBtn = 0x7f0a015f;
        public static int timeRow = 0x7f0a0178;
        public static int titleText = 0x7f0a017b;
        public static int topBar = 0x7f0a017e;
        public static int topBarMovies = 0x7f0a017f;
        public static int totalTime = 0x7f0a0182;
        public static int tvChannelName = 0x7f0a0188;
        public static int tvError = 0x7f0a0189;
        public static int tvGroupCount = 0x7f0a018a;
        public static int tvGroupName = 0x7f0a018b;
        public static int tvLiveTab = 0x7f0a018c;
        public static int tvMovieTitle = 0x7f0a018d;
        public static int tvMoviesTab = 0x7f0a018e;
        public static int tvSeriesTab = 0x7f0a018f;

        private id() {}
    }

    public static final class layout {
        public static int activity_live_channels = 0x7f0d001c;
        public static int activity_movie_details = 0x7f0d001d;
        public static int activity_movies = 0x7f0d001e;
        public static int activity_native_live_player = 0x7f0d001f;
        public static int activity_native_player = 0x7f0d0020;
        public static int activity_series_episodes = 0x7f0d0021;
        public static int dialog_confirm_exit_vod = 0x7f0d0025;
        public static int dialog_resume_vod = 0x7f0d0026;
        public static int item_channel = 0x7f0d0036;
        public static int item_episode = 0x7f0d0037;
        public static int item_group = 0x7f0d0038;
        public static int item_movie = 0x7f0d0039;
        public static int item_movie_group = 0x7f0d003a;
        public static int item_movie_poster = 0x7f0d003b;
        public static int item_season = 0x7f0d003c;
        public static int view_native_preview = 0x7f0d0060;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int logo = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int live_group_all = 0x7f10005e;
        public static int live_group_favorites = 0x7f10005f;
        public static int live_select_channel = 0x7f100060;
        public static int movies_group_all = 0x7f100061;
        public static int movies_group_favorites = 0x7f100062;
        public static int movies_group_recent = 0x7f100063;

        private string() {}
    }

    public static final class style {
        public static int DetailsButton = 0x7f1100a2;
        public static int DetailsButton_Secondary = 0x7f1100a3;
        public static int IboDialogTheme = 0x7f1100c4;
        public static int LaunchTheme = 0x7f1100c5;
        public static int LiveChannelsTheme = 0x7f1100c6;
        public static int MoviesPopupMenuTheme = 0x7f1100c7;
        public static int MoviesPopupMenuWidget = 0x7f1100c8;
        public static int NormalTheme = 0x7f1100c9;
        public static int PlayerNoActionBarTheme = 0x7f1100d4;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f130002;

        private xml() {}
    }
}

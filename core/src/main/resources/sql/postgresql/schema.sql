/* Base schema of the survey program for PostgreSQL, at database level 38 (the level
   SystemGlobals calls current, so UpgradeManager finds nothing to do). Load it into an empty
   database, for example: psql -U bridalix -d bridalix -f schema.sql
   It ends with the rows the start needs: system row 1, the dbVersion attribute, the sequence
   rows, the fixed survey folders and one administrator (login admin, password admin).
   No licence row: the program runs as its Lite edition.
   Every statement continues on lines that begin with a tab and ends with a semicolon, so
   TablesDropCreate (which joins lines without a separator) can run it as well. */

CREATE TABLE OPS_SequenceID (
	IdType integer PRIMARY KEY,
	Id bigint);

CREATE TABLE OPS_SystemInfo (
	SystemInfoId bigint PRIMARY KEY,
	MainMailserver varchar(255),
	SecondMailserver varchar(255),
	Language varchar(30),
	Cache_size integer,
	LicenseCode text);

CREATE TABLE OPS_SystemAttribute (
	SystemAttributeId bigint PRIMARY KEY,
	AttributeName varchar(30),
	StringValue varchar(255),
	LongValue bigint,
	BigTextValue text,
	FloatValue double precision,
	SystemInfoId bigint);

CREATE TABLE OPS_Host (
	HostId varchar(10),
	UniqueHostId varchar(10),
	IPBasedURL varchar(255),
	License varchar(255),
	SystemInfoId bigint);

CREATE TABLE OPS_UploadedFile (
	FileURL varchar(255),
	UploadedDate bigint,
	UploadedCheckSum bigint);

CREATE TABLE OPS_UploadedFileCheck (
	UniqueMemberId varchar(50),
	CheckDate bigint);

CREATE TABLE OPS_PluginProperty (
	PropertyId bigint PRIMARY KEY,
	PropertyName varchar(255),
	PropertyValue text,
	ClassName varchar(255));

CREATE TABLE OPS_ScheduledTask (
	ScheduledTaskId bigint PRIMARY KEY,
	TaskName varchar(255),
	ClassName varchar(255),
	StartDate bigint,
	Period bigint,
	TaskType varchar(255),
	Parameters text,
	TotalRuns integer,
	RunCounter integer,
	Status varchar(30),
	Executor varchar(50));

CREATE TABLE OPS_Activity (
	ActivityId bigint PRIMARY KEY,
	ActivityName varchar(255),
	Status varchar(20),
	UserId bigint,
	ClassName varchar(255),
	ActivityType varchar(20),
	Parameters varchar(255),
	PercentComplete integer,
	Message varchar(255),
	MessageDetail text,
	FileName varchar(2048),
	StopPending varchar(5),
	Executor varchar(255),
	StartDate bigint,
	CompletedDate bigint);

CREATE TABLE OPS_FailedEmailMsg (
	FailedEmailMsgId bigint PRIMARY KEY,
	FromName varchar(255),
	FromEmail varchar(255),
	Subject text,
	Message text,
	Type varchar(255),
	EntryDate bigint);

CREATE TABLE OPS_FailedEmailRecipient (
	FailedEmailRecipientId bigint PRIMARY KEY,
	FailedEmailMsgId bigint,
	ToName varchar(255),
	ToEmail varchar(255),
	Description text);

CREATE TABLE OPS_User (
	UserId bigint PRIMARY KEY,
	Login varchar(255),
	UserName varchar(255),
	Password varchar(255),
	EncryptionKey varchar(255),
	LoginAttempts integer);

CREATE TABLE OPS_UserAttribute (
	UserAttributeId bigint PRIMARY KEY,
	AttributeName varchar(255),
	StringValue varchar(255),
	LongValue bigint,
	BigTextValue text,
	FloatValue double precision,
	UserId bigint);

CREATE TABLE OPS_UserGroup (
	UserGroupId bigint PRIMARY KEY,
	UserGroupName varchar(255),
	Description text);

CREATE TABLE OPS_UserGroupMember (
	UserGroupMemberId bigint PRIMARY KEY,
	UserId bigint,
	UserGroupId bigint);

CREATE TABLE OPS_ResourcePermission (
	ResourcePermissionId bigint PRIMARY KEY,
	ResourceType integer,
	ResourceId bigint,
	PermissionList varchar(255),
	UserId bigint);

CREATE TABLE OPS_RecentItem (
	RecentItemId bigint PRIMARY KEY,
	UserId bigint,
	ItemIndex integer,
	IconPath varchar(255),
	Label varchar(255),
	Url varchar(255),
	ResourceId bigint,
	ResourceType integer);

CREATE TABLE OPS_ContextGuideItem (
	ContextGuideItemId bigint PRIMARY KEY,
	GuideType varchar(100),
	ItemType varchar(100),
	ChangeDate bigint,
	UserId bigint,
	ChangeType varchar(255),
	ChangeKey varchar(255),
	ChangeId varchar(255),
	ResourceId bigint);

CREATE TABLE OPS_HeaderFooter (
	HeaderFooterId bigint PRIMARY KEY,
	HeaderFooterName varchar(255),
	HeaderFooterText text,
	UserId bigint,
	Type integer);

CREATE TABLE OPS_SurveyGroup (
	SurveyGroupId bigint PRIMARY KEY,
	GroupTitle varchar(100),
	ParentGroupId bigint,
	Description text,
	SortBy integer,
	CreatedDate bigint,
	UpdatedDate bigint);

CREATE TABLE OPS_Survey (
	SurveyId bigint PRIMARY KEY,
	SurveyName varchar(255),
	CreatedDate bigint,
	CreatedBy bigint,
	LastEditedBy bigint,
	ContentType integer,
	SurveyGroupId bigint,
	ParentId bigint,
	DeleteStatus integer);

CREATE TABLE OPS_SurveyAttribute (
	SurveyAttributeId bigint PRIMARY KEY,
	AttributeName varchar(255),
	StringValue varchar(255),
	LongValue bigint,
	BigTextValue text,
	FloatValue double precision,
	SurveyId bigint);

CREATE TABLE OPS_SurveyComment (
	SurveyCommentId bigint PRIMARY KEY,
	SurveyId bigint,
	CommentText text,
	CommentBy varchar(50),
	EntryDate bigint);

CREATE TABLE OPS_SurveyPage (
	SurveyPageId bigint PRIMARY KEY,
	FromQuestion integer,
	ToQuestion integer,
	PageNo integer,
	SurveyId bigint);

CREATE TABLE OPS_SurveyPageAttribute (
	SurveyPageAttributeId bigint PRIMARY KEY,
	AttributeName varchar(30),
	StringValue varchar(255),
	LongValue bigint,
	BigTextValue text,
	FloatValue double precision,
	SurveyPageId bigint,
	SurveyId bigint);

CREATE TABLE OPS_SurveyPiping (
	SurveyPipingId bigint PRIMARY KEY,
	PipingName varchar(255),
	PipingType integer,
	PipingSourceType integer,
	QuestionId bigint,
	QuestionSourceType integer,
	IntextName varchar(255),
	MatrixCellCol integer,
	MatrixCellRow integer,
	URLParamName varchar(255),
	InviteeDataType integer,
	InviteeDataName varchar(255),
	FixedValue varchar(255),
	MultipleValuesDelim varchar(255),
	SurveyId bigint);

CREATE TABLE OPS_Quota (
	QuotaId bigint PRIMARY KEY,
	QuotaIndex integer,
	QuotaLimit integer,
	GroupIndex integer,
	GroupName varchar(255),
	QuestionNo integer,
	QuotaType integer,
	QuotaTargetIndex1 integer,
	QuotaTargetIndex2 integer,
	CreatedDate bigint,
	UpdatedDate bigint,
	QuotaParentId bigint,
	QuotaAncestorId bigint,
	SurveyId bigint);

CREATE TABLE OPS_Question (
	QuestionId bigint PRIMARY KEY,
	QuestionNo integer,
	DisplayNo varchar(255),
	QuestionType integer,
	QuestionText text,
	TextBefore text,
	TextAfter text,
	QuestionLayout varchar(255),
	SurveyId bigint,
	RelationKey varchar(10));

CREATE TABLE OPS_QuestionAttribute (
	QuestionAttributeId bigint PRIMARY KEY,
	AttributeName varchar(255),
	StringValue varchar(255),
	LongValue bigint,
	BigTextValue text,
	FloatValue double precision,
	QuestionId bigint);

CREATE TABLE OPS_QuestionComment (
	QuestionCommentId bigint PRIMARY KEY,
	QuestionId bigint,
	CommentText text,
	CommentBy varchar(50),
	EntryDate bigint);

CREATE TABLE OPS_QuestionCondition (
	QuestionConditionId bigint PRIMARY KEY,
	ConditionName varchar(100),
	ConditionType integer,
	FilterArray varchar(255),
	QuestionId bigint);

CREATE TABLE OPS_QuestionConditionOption (
	QuestionConditionOptionId bigint PRIMARY KEY,
	Position1 integer,
	Position2 integer,
	TagFieldPosition integer,
	TextValue varchar(255),
	LongValue1 bigint,
	LongValue2 bigint,
	DoubleValue1 double precision,
	DoubleValue2 double precision,
	QuestionConditionId bigint,
	QuestionId bigint);

CREATE TABLE OPS_Dropdown (
	DropdownId bigint PRIMARY KEY,
	DropdownName varchar(255),
	DropdownLabel varchar(255),
	MultipleOn varchar(5),
	DropdownSize integer,
	SortOn varchar(5),
	QuestionId bigint,
	DropdownType integer);

CREATE TABLE OPS_DropdownItem (
	ItemName varchar(255),
	ItemValue varchar(255),
	SortValue integer,
	DropdownId bigint,
	DataVar varchar(50));

CREATE TABLE OPS_QuestionDropdown (
	QuestionDropdownId bigint PRIMARY KEY,
	QuestionId bigint,
	DropdownId bigint);

CREATE TABLE OPS_QuestionFreeText (
	QuestionFreeTextId bigint PRIMARY KEY,
	QuestionId bigint,
	Row_Count integer,
	Column_Count integer,
	Required varchar(5),
	Label varchar(255),
	MaxLength integer,
	DataVar varchar(50));

CREATE TABLE OPS_QuestionMatrix (
	QuestionMatrixId bigint PRIMARY KEY,
	Column_Count integer,
	Row_Count integer,
	VisibleRow_Count integer,
	ShowHiddenRowsLabel varchar(255),
	QuestionId bigint);

CREATE TABLE OPS_QuestionMatrixCell (
	QuestionMatrixCellId bigint PRIMARY KEY,
	MatrixCellType integer,
	ColumnPosition integer,
	RowPosition integer,
	Label varchar(255),
	DropdownId bigint,
	FieldSize integer,
	BackgroundColor varchar(20),
	TextColor varchar(20),
	QuestionMatrixId bigint,
	CellName varchar(255),
	Formula text,
	HelpText text,
	DataVar varchar(50));

CREATE TABLE OPS_QuestionMatrixGroup (
	QuestionMatrixGroupId bigint PRIMARY KEY,
	GroupName varchar(255),
	Heading varchar(255),
	FromColumn integer,
	FromRow integer,
	ToColumn integer,
	ToRow integer,
	GroupType integer,
	BackgroundColor varchar(20),
	RowRotationOn varchar(5),
	QuestionMatrixId bigint,
	DataVar varchar(4000));

CREATE TABLE OPS_QuestionMultiple (
	QuestionMultipleId bigint PRIMARY KEY,
	MultipleOn varchar(5),
	ColumnCount integer,
	QuestionId bigint,
	OtherDataVar varchar(50));

CREATE TABLE OPS_QuestionMultipleOption (
	OptionText text,
	OptionIndex integer,
	Image varchar(255),
	Layout integer,
	ImageLayout integer,
	QuestionMultipleId bigint,
	DataVar varchar(50));

CREATE TABLE OPS_QuestionNumeric (
	QuestionNumericId bigint PRIMARY KEY,
	QuestionId bigint,
	NumericType integer,
	PrefixLabel varchar(255),
	PostfixLabel varchar(255),
	FieldSize integer,
	DataVar varchar(50));

CREATE TABLE OPS_QuestionRating (
	QuestionRatingId bigint PRIMARY KEY,
	QuestionId bigint,
	MinText varchar(255),
	MaxText varchar(255),
	RatingStartLevel integer,
	RatingLevel integer,
	ShowNA varchar(5),
	NALabel varchar(255),
	RatingLabels text,
	DataVar varchar(50));

CREATE TABLE OPS_QuestionTagField (
	QuestionTagFieldId bigint PRIMARY KEY,
	TagFieldType integer,
	TagId varchar(255),
	FieldSize integer,
	DropdownId bigint,
	QuestionId bigint,
	DataVar varchar(50));

CREATE TABLE OPS_Validator (
	ValidatorId bigint PRIMARY KEY,
	TargetType integer,
	ValidatorType integer,
	TargetIndex1 integer,
	TargetIndex2 integer,
	TargetIndex3 integer,
	TargetIndex4 integer,
	LongTargetIndex bigint,
	TargetId varchar(255),
	LongValue1 bigint,
	LongValue2 bigint,
	TextValue text,
	BigTextValue text,
	DoubleValue1 double precision,
	DoubleValue2 double precision,
	Description text,
	ErrorMessage text,
	QuestionId bigint);

CREATE TABLE OPS_ValidatorAttribute (
	ValidatorAttributeId bigint PRIMARY KEY,
	ValidatorId bigint,
	AttributeKey varchar(255),
	AttributeValue varchar(255));

CREATE TABLE OPS_Branch (
	BranchId bigint PRIMARY KEY,
	BranchTitle varchar(255),
	FilterArray text,
	LastQuestionNo integer,
	Formula varchar(255),
	SurveyId bigint,
	ActionType integer,
	RedirectUrl varchar(2048));

CREATE TABLE OPS_BranchDropdown (
	BranchDropdownId bigint PRIMARY KEY,
	BranchType integer,
	FormulaId varchar(5),
	QuestionNo integer,
	BranchId bigint,
	QuestionDropdownId bigint);

CREATE TABLE OPS_BranchDropdownOption (
	TextValue varchar(255),
	BranchDropdownId bigint,
	QuestionDropdownId bigint);

CREATE TABLE OPS_BranchMatrix (
	BranchMatrixId bigint PRIMARY KEY,
	BranchType integer,
	FormulaId varchar(5),
	QuestionNo integer,
	BranchId bigint,
	QuestionMatrixId bigint);

CREATE TABLE OPS_BranchMatrixOption (
	ColumnValue integer,
	RowValue integer,
	BranchMatrixId bigint,
	QuestionMatrixId bigint);

CREATE TABLE OPS_BranchMultiple (
	BranchMultipleId bigint PRIMARY KEY,
	BranchType integer,
	FormulaId varchar(5),
	QuestionNo integer,
	BranchId bigint,
	QuestionMultipleId bigint);

CREATE TABLE OPS_BranchMultipleOption (
	Value integer,
	BranchMultipleId bigint,
	QuestionMultipleId bigint);

CREATE TABLE OPS_BranchNumeric (
	BranchNumericId bigint PRIMARY KEY,
	BranchType integer,
	FormulaId varchar(5),
	MinLongValue bigint,
	MaxLongValue bigint,
	MinDoubleValue double precision,
	MaxDoubleValue double precision,
	QuestionNo integer,
	BranchId bigint,
	QuestionNumericId bigint);

CREATE TABLE OPS_BranchRating (
	BranchRatingId bigint PRIMARY KEY,
	BranchType integer,
	FormulaId varchar(5),
	QuestionNo integer,
	BranchId bigint,
	QuestionRatingId bigint);

CREATE TABLE OPS_BranchRatingOption (
	Value integer,
	BranchRatingId bigint,
	QuestionRatingId bigint);

CREATE TABLE OPS_Respondent (
	RespondentId bigint PRIMARY KEY,
	SurveyId bigint,
	IPAddress varchar(255),
	Ticket varchar(255),
	EntryDate bigint,
	CompletedDate bigint,
	LastResponse integer,
	LastUpdated bigint,
	AttributesExist varchar(5),
	LanguageCode varchar(10),
	DeleteStatus integer);

CREATE TABLE OPS_RespondentAttribute (
	RespondentAttributeId bigint PRIMARY KEY,
	AttributeName varchar(30),
	StringValue text,
	RespondentId bigint);

CREATE TABLE OPS_ResponseDropdown (
	QuestionId bigint,
	RespondentId bigint,
	TextValue varchar(255),
	ResponseDate bigint);

CREATE TABLE OPS_ResponseEssay (
	ResponseEssayId bigint PRIMARY KEY,
	QuestionId bigint,
	RespondentId bigint,
	FieldIndex integer,
	ResponseDate bigint);

CREATE TABLE OPS_ResponseEssayNum (
	QuestionId bigint,
	RespondentId bigint,
	ResponseEssayId bigint,
	LongValue bigint,
	DecValue double precision);

CREATE TABLE OPS_ResponseEssayText (
	QuestionId bigint,
	RespondentId bigint,
	ResponseEssayId bigint,
	TextValue text);

CREATE TABLE OPS_ResponseFile (
	ResponseFileId bigint PRIMARY KEY,
	QuestionId bigint,
	RespondentId bigint,
	FileName varchar(255),
	FileType varchar(255),
	FileSize bigint,
	Status varchar(30),
	ResponseDate bigint);

CREATE TABLE OPS_ResponseFreeText (
	QuestionId bigint,
	RespondentId bigint,
	TextValue text,
	ResponseDate bigint);

CREATE TABLE OPS_ResponseMatrix (
	ResponseMatrixId bigint PRIMARY KEY,
	QuestionId bigint,
	RespondentId bigint,
	ColumnPosition integer,
	RowPosition integer,
	ResponseDate bigint);

CREATE TABLE OPS_ResponseMatrixNum (
	QuestionId bigint,
	RespondentId bigint,
	ResponseMatrixId bigint,
	LongValue bigint,
	DecValue double precision);

CREATE TABLE OPS_ResponseMatrixText (
	QuestionId bigint,
	RespondentId bigint,
	ResponseMatrixId bigint,
	TextValue text);

CREATE TABLE OPS_ResponseMultipleOption (
	ResponseMultipleOptionId bigint PRIMARY KEY,
	QuestionId bigint,
	RespondentId bigint,
	OptionIndex integer,
	ResponseDate bigint);

CREATE TABLE OPS_ResponseMultipleOptionNum (
	QuestionId bigint,
	RespondentId bigint,
	ResponseMultipleOptionId bigint,
	LongValue bigint,
	DecValue double precision);

CREATE TABLE OPS_ResponseMultipleOptionText (
	QuestionId bigint,
	RespondentId bigint,
	ResponseMultipleOptionId bigint,
	TextValue text);

CREATE TABLE OPS_ResponseNumeric (
	QuestionId bigint,
	RespondentId bigint,
	LongValue bigint,
	DecValue double precision,
	ResponseDate bigint);

CREATE TABLE OPS_ResponseRating (
	QuestionId bigint,
	RespondentId bigint,
	Value integer,
	ResponseDate bigint);

CREATE TABLE OPS_Invitation (
	InvitationId bigint PRIMARY KEY,
	InvitationName varchar(255),
	FromName varchar(255),
	FromEmail varchar(255),
	InvitationDate bigint,
	InvitationSentDate bigint,
	Reminder1Date bigint,
	Reminder2Date bigint,
	Reminder3Date bigint,
	Reminder4Date bigint,
	Reminder5Date bigint,
	Reminder1SentDate bigint,
	Reminder2SentDate bigint,
	Reminder3SentDate bigint,
	Reminder4SentDate bigint,
	Reminder5SentDate bigint,
	ReminderInterval bigint,
	ReminderTime bigint,
	ReminderCount integer,
	ContentType varchar(255),
	InvitationSubject varchar(255),
	InvitationMessage text,
	ReminderSubject varchar(255),
	ReminderMessage text,
	LastReminderSubject varchar(255),
	LastReminderMessage text,
	SurveyId bigint,
	TaskId bigint,
	RemindIncompleteOn integer,
	RemoveDuplicateAddresses integer);

CREATE TABLE OPS_Invitee (
	InviteeId bigint PRIMARY KEY,
	InviteeName varchar(255),
	InviteeEmail varchar(255),
	SentDate bigint,
	IdKey varchar(255),
	ReminderCount integer,
	Status integer,
	RespondentId bigint,
	InvitationId bigint,
	AttributesExist varchar(5));

CREATE TABLE OPS_InviteeAttribute (
	InviteeAttributeId bigint PRIMARY KEY,
	AttributeName varchar(255),
	StringValue text,
	InviteeId bigint,
	InvitationId bigint);

CREATE TABLE OPS_InvitationList (
	InvitationListId bigint PRIMARY KEY,
	InvitationListName varchar(255),
	SortOn integer,
	RemoveDuplicateAddresses integer);

CREATE TABLE OPS_InvitationListItem (
	ItemId bigint,
	Email varchar(255),
	InviteeName varchar(255),
	SortValue integer,
	InvitationListId bigint);

CREATE TABLE OPS_InvitationListItemAttr (
	ItemAttributeId bigint PRIMARY KEY,
	AttributeName varchar(50),
	StringValue varchar(255),
	ItemId bigint,
	InvitationListId bigint);

CREATE TABLE OPS_Report (
	ReportId bigint PRIMARY KEY,
	SurveyId bigint,
	CreatedBy bigint,
	CreatedDate bigint,
	LastModifiedDate bigint,
	LastFilledDate bigint,
	ReportName varchar(255),
	Description text,
	Heading varchar(255),
	Header text,
	Footer text,
	Font varchar(255),
	HeadingFont varchar(255),
	FontSize integer,
	HeadingFontSize integer,
	BgColor varchar(255),
	FontColor varchar(255),
	HeadingFontColor varchar(255),
	Css text,
	RecalculatingPeriode bigint,
	CacheOn varchar(5),
	IncludeIncompl varchar(5),
	AvailableForResp varchar(5),
	ContentType integer,
	Status integer);

CREATE TABLE OPS_ReportAttribute (
	ReportAttributeId bigint PRIMARY KEY,
	AttributeName varchar(30),
	StringValue varchar(255),
	LongValue bigint,
	BigTextValue text,
	FloatValue double precision,
	ReportId bigint);

CREATE TABLE OPS_ReportElement (
	ReportElementId bigint PRIMARY KEY,
	ReportId bigint,
	SortValue integer,
	ElementName varchar(255),
	Heading varchar(255),
	Description text,
	NumericPrecision integer,
	ShowNonSelectedItems varchar(5),
	ReportTypes varchar(255));

CREATE TABLE OPS_ReportElementAttribute (
	ReportElementAttributeId bigint PRIMARY KEY,
	AttributeName varchar(30),
	StringValue varchar(255),
	LongValue bigint,
	BigTextValue text,
	FloatValue double precision,
	ReportElementId bigint,
	ReportId bigint);

CREATE TABLE OPS_ReportElementQuestionNo (
	ReportId bigint,
	ReportElementId bigint,
	QuestionNumber integer);

CREATE TABLE OPS_ReportFilter (
	ReportFilterId bigint PRIMARY KEY,
	ReportFilterName varchar(100),
	ReportFilterType integer,
	StartDate bigint,
	StopDate bigint,
	CompletedStatus integer,
	InvitationStatus integer,
	ResponseLanguages varchar(255),
	LastUpdated bigint,
	ReportId bigint,
	LastNDays integer);

CREATE TABLE OPS_ReportFilter_QuestionCond (
	ReportFilterId bigint,
	QuestionConditionId bigint);

CREATE TABLE OPS_ReportRespondent (
	ReportId bigint,
	RespondentId bigint);

CREATE TABLE OPS_ReportFile (
	ReportFileId bigint PRIMARY KEY,
	ReportFileName varchar(255),
	Timestamp bigint,
	SystemVersion varchar(100),
	ReportId bigint,
	IpAddress varchar(50),
	FileType varchar(30));

CREATE TABLE OPS_ReportDrilldown (
	ReportDrillDownId bigint PRIMARY KEY,
	ReportDrillDownKey varchar(255),
	ReportId bigint);

CREATE TABLE OPS_ReportQuestionLabel (
	ReportQuestionLabelId bigint PRIMARY KEY,
	Label varchar(255),
	TargetType integer,
	MappingId varchar(255),
	QuestionId bigint,
	ReportId bigint);

CREATE TABLE OPS_ReportQuestionInterval (
	ReportQuestionIntervalId bigint PRIMARY KEY,
	Intervals text,
	NumericType integer,
	TargetType integer,
	MappingId varchar(255),
	QuestionId bigint,
	ReportId bigint);

CREATE TABLE OPS_ReportPortal (
	ReportPortalId bigint PRIMARY KEY,
	Name varchar(255),
	CreatedDate bigint,
	CreatedBy bigint,
	ModifiedDate bigint,
	ModifiedBy bigint);

CREATE TABLE OPS_ReportPortalItem (
	ReportPortalItemId bigint PRIMARY KEY,
	ItemType integer,
	ItemIndex integer,
	ZoneNo integer,
	ItemText text,
	LinkIconLocation varchar(255),
	LinkOnClick varchar(255),
	MouseOverTitle varchar(255),
	ImageURL varchar(255),
	LinkURL varchar(255),
	ReportPortalId bigint,
	ReportId bigint);

CREATE TABLE OPS_ReportPortalAttribute (
	ReportPortalAttributeId bigint PRIMARY KEY,
	AttributeName varchar(30),
	StringValue varchar(255),
	LongValue bigint,
	BigTextValue text,
	FloatValue double precision,
	ReportPortalId bigint);

CREATE TABLE OPS_Panel (
	PanelId bigint PRIMARY KEY,
	PanelName varchar(255),
	CreatedDate bigint,
	LastUpdatedDate bigint,
	SignUpValid varchar(5),
	PanelStatus integer,
	UserId bigint);

CREATE TABLE OPS_PanelSignUpSurvey (
	PanelId bigint,
	SurveyId bigint);

CREATE TABLE OPS_PanelCategory (
	PanelCategoryId bigint PRIMARY KEY,
	PanelCategoryName varchar(255),
	PanelCategoryPosition integer,
	PanelId bigint);

CREATE TABLE OPS_PanelAttribute (
	PanelAttributeId bigint PRIMARY KEY,
	PanelAttributeName varchar(255),
	PanelAttributeLabel varchar(4000),
	PanelAttributeType integer,
	PanelAttributePosition integer,
	SelectionMode integer,
	SelectionType integer,
	DatePattern varchar(255),
	PanelCategoryId bigint,
	DisabledForPanelist integer,
	HiddenForPanelist integer,
	DependsOnAttributeId integer,
	Required integer,
	PanelAttributeImage varchar(255));

CREATE TABLE OPS_PanelAttributeItem (
	PanelAttributeItemId bigint PRIMARY KEY,
	PanelAttributeItemName varchar(255),
	PanelAttributeItemValue varchar(255),
	PanelAttributeItemPosition integer,
	PanelAttributeId bigint,
	PanelAttributeItemImage varchar(255));

CREATE TABLE OPS_Panelist (
	PanelistId bigint PRIMARY KEY,
	PanelistName varchar(255),
	PanelistEmail varchar(255),
	Password varchar(250),
	CreatedDate bigint,
	LastLoginDate bigint,
	LastUpdatedDate bigint,
	LastRespondedDate bigint,
	LastPulledDate bigint,
	ProfileTicket varchar(100),
	RequestedEmail varchar(255),
	RequestedEmailKey varchar(255),
	PanelistStatus integer,
	PanelId bigint,
	PwChangeRequestKey varchar(255),
	PwChangeRequestExpDate bigint,
	LoginAttempts integer,
	LastPwChangeDate bigint);

CREATE TABLE OPS_PanelistAttribute (
	PanelistAttributeId bigint PRIMARY KEY,
	PanelistAttributeValue varchar(255),
	PanelistAttributeBigValue text,
	PanelistAttributeIntValue bigint,
	PanelistAttributeDecValue double precision,
	PanelistId bigint,
	PanelAttributeId bigint);

CREATE TABLE OPS_PanelistHistory (
	PanelistHistoryId bigint PRIMARY KEY,
	PanelistId bigint,
	EntryDate bigint,
	EntryType integer,
	SurveyId bigint,
	SurveyName varchar(255),
	InviteeId bigint,
	RespondentId bigint,
	PointsAwarded integer);

CREATE TABLE OPS_PanelistUnverified (
	PanelistUnverifiedId bigint PRIMARY KEY,
	RegistrationKey varchar(100),
	PanelistName varchar(255),
	PanelistEmail varchar(255),
	PanelistPassword varchar(255),
	RegistrationDate bigint,
	PanelId bigint);

CREATE TABLE OPS_SampleDefinition (
	SampleDefinitionId bigint PRIMARY KEY,
	SampleDefinitionName varchar(255),
	MaxSampleSize integer,
	SampleType integer,
	IsValid varchar(5),
	PanelistCount integer,
	CreatedDate bigint,
	CreatedBy bigint,
	UpdatedDate bigint,
	UpdatedBy bigint,
	PanelId bigint);

CREATE TABLE OPS_SampleCondition (
	SampleConditionId bigint PRIMARY KEY,
	SampleDefinitionId bigint,
	PanelAttributeId bigint,
	MultipleSelectionType integer,
	SearchType integer);

CREATE TABLE OPS_SampleConditionValue (
	SampleConditionValueId bigint PRIMARY KEY,
	SampleConditionId bigint,
	StringValue varchar(255));

INSERT INTO OPS_SequenceID (IdType, Id)
	SELECT n, 1 FROM generate_series(1, 80) AS n;
UPDATE OPS_SequenceID SET Id = 2 WHERE IdType IN (6, 27);
UPDATE OPS_SequenceID SET Id = 3 WHERE IdType = 41;

INSERT INTO OPS_SystemInfo (SystemInfoId, Language, Cache_size)
	VALUES (1, 'en', 30);

INSERT INTO OPS_SystemAttribute (SystemAttributeId, AttributeName, LongValue, FloatValue, SystemInfoId)
	VALUES (1, 'dbVersion', 38, 0, 1);
INSERT INTO OPS_SystemAttribute (SystemAttributeId, AttributeName, LongValue, FloatValue, SystemInfoId)
	VALUES (2, 'max store', 5, 0, 1);

INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId, SortBy)
	VALUES (-1, 'Surveys', 0, 0);
INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId, SortBy)
	VALUES (-2, 'Question libraries', 0, 1);
INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId)
	VALUES (-3, 'Translated surveys', 0);
INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId)
	VALUES (-4, 'Trash folder', 0);
INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId)
	VALUES (-5, 'Panel sign up surveys', 0);

INSERT INTO OPS_User (UserId, Login, UserName, Password, EncryptionKey, LoginAttempts)
	VALUES (1, 'admin', 'Administrator', '-4851-3042-2972-82-7510215-622010-2053-1231277-87-105', '', 0);
INSERT INTO OPS_ResourcePermission (ResourcePermissionId, ResourceType, ResourceId, PermissionList, UserId)
	VALUES (1, 0, 0, '{0}', 1);
